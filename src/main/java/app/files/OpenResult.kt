package app.files

/**
 * Outcome of FileOpener.open(); toValue() is what is sent to Dart.
 */
enum class OpenResult {
  Done, FileNotAvailable, NoAppToOpen, PermissionDenied, Error;

  fun toValue(): Int = ordinal
}
