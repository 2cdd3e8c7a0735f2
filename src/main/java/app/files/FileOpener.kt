/*
 * Opens a local file in another app through an ACTION_VIEW intent, after checking that the file
 * exists and that storage access allows it. The MIME type is fixed once, at construction, from the
 * path's extension. open() is the entry point: it applies storage checks only to paths outside the
 * app's external files and cache directories, and varies them by Android version. It then hands
 * off to openFile(), which builds a FileProvider content URI and starts the viewer. Each outcome
 * is returned as an OpenResult value rather than thrown.
 */
package app.files

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.Locale

class FileOpener(private val context: Context, private val activity: Activity, private val filePath: String?) {

  /**
   * A null path is resolved as an empty string, whose empty extension falls through to the
   * wildcard type.
   */
  private val mimeType: String = resolveMimeType(filePath ?: "")

  private fun resolveMimeType(path: String): String {
    val extension: String = File(path).extension.lowercase(Locale.getDefault())

    return when (extension) {
      "doc" -> "application/msword"
      "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
      "xls" -> "application/vnd.ms-excel"
      "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
      "csv" -> "application/vnd.ms-excel"
      "ppt" -> "application/vnd.ms-powerpoint"
      "pps" -> "application/vnd.ms-powerpoint"
      "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
      "3gp" -> "video/3gpp"
      "mpg4" -> "video/mp4"
      "asf" -> "video/x-ms-asf"
      "avi" -> "video/x-msvideo"
      "m4u" -> "video/vnd.mpegurl"
      "m4v" -> "video/x-m4v"
      "mov" -> "video/quicktime"
      "mp4" -> "video/mp4"
      "mpe", "mpg", "mpeg" -> "video/mpeg"
      "wmv" -> "video/x-ms-wmv"
      "bmp" -> "image/bmp"
      "gif" -> "image/gif"
      "jpeg", "jpg" -> "image/jpeg"
      "png" -> "image/png"
      "pdf" -> "application/pdf"
      "rtf" -> "application/rtf"
      "wps" -> "application/vnd.ms-works"
      "bin", "exe", "class" -> "application/octet-stream"
      "gz" -> "application/x-gzip"
      "gtar" -> "application/x-gtar"
      "jar" -> "application/java-archive"
      "tar" -> "application/x-tar"
      "tgz" -> "application/x-compressed"
      "torrent" -> "application/x-bittorrent"
      "z" -> "application/x-compress"
      "zip" -> "application/x-zip-compressed"
      "mpga" -> "audio/mpeg"
      "m3u" -> "audio/x-mpegurl"
      "m4a", "m4b", "m4p" -> "audio/mp4a-latm"
      "mp2", "mp3" -> "audio/x-mpeg"
      "ogg" -> "audio/ogg"
      "rmvb" -> "audio/x-pn-realaudio"
      "wav" -> "audio/x-wav"
      "wma" -> "audio/x-ms-wma"
      "c" -> "text/plain"
      "h" -> "text/plain"
      "rc" -> "text/plain"
      "sh" -> "text/plain"
      "prop" -> "text/plain"
      "conf" -> "text/plain"
      "cpp" -> "text/plain"
      "java" -> "text/plain"
      "js" -> "application/x-javascript"
      "kml" -> "application/vnd.google-earth.kml+xml"
      "gpx" -> "application/gpx+xml"
      "msg" -> "application/vnd.ms-outlook"
      "txt" -> "text/plain"
      "xml" -> "text/plain"
      "htm", "html" -> "text/html"
      "mpc" -> "application/vnd.mpohun.certificate"
      "log" -> "text/plain"
      else -> "*/*"
    }

  }

  private fun hasStoragePermission(): Boolean {
    return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * Returns false for a null path or one that does not exist on disk; an existing directory also
   * counts as present.
   */
  private fun fileExists(): Boolean {
    // Check file to open are exists
    if (filePath == null) {
      return false
    }

    val file = File(filePath)
    if (!file.exists()) {
      return false
    }

    return true
  }

  private fun isInPublicDirectory(): Boolean {
    // Whether the file path lies in one of the shared storage directories
    val publicDirs = arrayOf(
      "/DCIM/",
      "/Pictures/",
      "/Movies/",
      "/Alarms/",
      "/Audiobooks/",
      "/Music/",
      "/Notifications/",
      "/Podcasts/",
      "/Ringtones/",
      "/Download/"
    )

    // Matching is by substring anywhere in the path, so "/storage/emulated/0/Download/a.pdf"
    // matches "/Download/"; the slash on each side keeps a folder such as "/Downloads/" from
    // matching.
    var isInPublicDir = false
    publicDirs.forEach {
      if (filePath?.contains(it) == true) {
        isInPublicDir = true
        return@forEach
      }
    }

    return isInPublicDir
  }

  private fun isOutsideAppDirs(): Boolean {
    try {
      if (filePath == null) {
        return false
      }

      // The directories and the file are compared by canonical path, which resolves "." and ".."
      // and symbolic links, so a path is judged by where it really points. If either external
      // directory is unavailable, the check ends with false.
      val appFilesDir = context.getExternalFilesDir(null)?.canonicalPath ?: return false
      val appCacheDir = context.externalCacheDir?.canonicalPath ?: return false
      val path = File(filePath).canonicalPath

      // Example: with files dir "/storage/emulated/0/Android/data/pkg/files", a path under it
      // gives false, while "/storage/emulated/0/Download/a.pdf" gives true.
      return !path.startsWith(appFilesDir) && !path.startsWith(appCacheDir)
    } catch (e: IOException) {
      e.printStackTrace()
    }

    // Reached only when canonical path resolution throws; the file is then treated as outside the
    // app directories and goes through the permission checks.
    return true
  }

  private fun openFile(): OpenResult {
    // fileExists already covers null, but this explicit test also lets the compiler treat filePath
    // as non-null below.
    if (filePath == null || !fileExists()) {
      return OpenResult.FileNotAvailable
    }

    val intent = Intent(Intent.ACTION_VIEW)
    intent.addCategory(Intent.CATEGORY_DEFAULT)
    // The receiving app is granted read access to this content URI only, since it cannot read the
    // raw file path itself.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The authority must match a FileProvider that the app declares, with a path entry covering
    // this file. getUriForFile runs outside the try, so its exceptions reach the caller of open().
    val uri = FileProvider.getUriForFile(context, context.packageName + ".provider.misa_utils", File(filePath))
    intent.setDataAndType(uri, mimeType)

    return try {
      activity.startActivity(intent)
      OpenResult.Done
    } catch (e: ActivityNotFoundException) {
      OpenResult.NoAppToOpen
    } catch (e: Exception) {
      OpenResult.Error
    }
  }

  /**
   * Files inside the app's own external directories skip all permission checks. On Android 11 and
   * later, other files must exist, and must either lie in a shared media or download folder or
   * have all-files access. Below Android 13, READ_EXTERNAL_STORAGE must also be granted. For
   * example, on Android 12 a file in "/Download/" still needs READ_EXTERNAL_STORAGE, while on
   * Android 14 it needs neither.
   */
  fun open(): OpenResult {
    if (isOutsideAppDirs()) { // If the file to open is not in the app's own directories
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // If Android 11+
        if (!fileExists()) {
          return OpenResult.FileNotAvailable
        }
        if (!isInPublicDirectory() && !Environment.isExternalStorageManager()) {
          // MANAGE_EXTERNAL_STORAGE is not given
          return OpenResult.PermissionDenied
        }
      }

      // Checked below Android 13, which no longer grants READ_EXTERNAL_STORAGE.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !hasStoragePermission()) { // If READ_EXTERNAL_STORAGE permission is not granted
        return OpenResult.PermissionDenied
      }
    }

    // Also reached for app-owned files, whose existence is checked only here.
    return openFile()
  }
}
