/*
 * Requests runtime permissions for camera or media access on behalf of a Flutter method channel,
 * and interprets the system's grant results. Each request function checks whether the permissions
 * are already held and, if so, answers the channel with true at once. Otherwise it starts the
 * system dialog, whose results come back to the activity's permission-result callback, where
 * parseResults sorts them. openAppSettings opens the app's system settings page.
 */
package app.files

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel

object PermissionHelper {
  /**
   * The callback runs only when every permission is already granted (true) or a check throws
   * (false). When a dialog is shown it is not called, and the request code is what identifies this
   * request in the activity's result callback.
   */
  private fun requestPermissions(activity: Activity, requestCode: Int, permissions: Array<String>, callback: (result: Boolean) -> Unit) {
    try {
      var allGranted = true
      for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
          allGranted = false
          break
        }
      }
      if (!allGranted) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
      } else {
        callback(true)
      }
    } catch (e: Exception) {
      print("Error Check permission")
      callback(false)
    }
  }

  /**
   * Both arrays are read by the same index, so permissions must hold at least as many entries as
   * grantResults. A denied permission for which the system still advises showing a rationale goes
   * to shouldExplain, any other denial goes to denied, and every non-denied result counts as
   * granted.
   */
  fun parseResults(activity: Activity, permissions: Array<out String>, grantResults: IntArray): PermissionResults {
    val deniedResults = mutableListOf<String>()
    val shouldExplain = mutableListOf<String>()
    val grantedResults = mutableListOf<String>()

    for (i in grantResults.indices) {
      if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
          shouldExplain.add(permissions[i])
        } else {
          deniedResults.add(permissions[i])
        }
      } else {
        grantedResults.add(permissions[i])
      }
    }

    return PermissionResults(
      deniedPermissionResults = deniedResults,
      shouldExplainResults = shouldExplain,
      grantedPermissionResults = grantedResults
    )
  }

  fun requestCameraPermission(activity: Activity, result: MethodChannel.Result) {
    val cameraRequestPermissions = arrayOf(
      Manifest.permission.CAMERA,
    )
    try {
      requestPermissions(activity, 202208021, cameraRequestPermissions) { permissionGranted ->
        result.success(permissionGranted)
      }
    } catch (e: Exception) {
      result.error("requestPermission", e.message, null)
    }
  }

  fun requestMediaPermission(activity: Activity, result: MethodChannel.Result) {
    try {
      // Android 13 and later request READ_MEDIA_IMAGES in place of READ_EXTERNAL_STORAGE; both
      // branches share one request code.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val permissions = arrayOf(
          Manifest.permission.READ_MEDIA_IMAGES,
        )
        requestPermissions(activity, 202208022, permissions) { permissionGranted ->
          result.success(permissionGranted)
        }
      } else {
        val permissions = arrayOf(
          Manifest.permission.READ_EXTERNAL_STORAGE,
        )
        requestPermissions(activity, 202208022, permissions) { permissionGranted ->
          result.success(permissionGranted)
        }
      }
    } catch (e: Exception) {
      result.error("requestPermission", e.message, null)
    }
  }

  fun openAppSettings(activity: Activity) {
    try {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      // NEW_TASK lets the settings screen start in its own task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // The "package" URI names this app, so the details screen opens for it directly.
      val uri = Uri.fromParts("package", activity.packageName, null)
      intent.data = uri
      activity.startActivity(intent)
    } catch (e: Exception) {
      print("Not open AppSetting")
    }

  }
}
