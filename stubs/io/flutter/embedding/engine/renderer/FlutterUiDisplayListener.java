// Stand-in for Flutter's FlutterUiDisplayListener (io.flutter.embedding.engine.renderer).
package io.flutter.embedding.engine.renderer;

public interface FlutterUiDisplayListener {
  void onFlutterUiDisplayed();

  void onFlutterUiNoLongerDisplayed();
}
