/*
 * Handles runtime permissions. requestPermissions either reports success at once or hands the
 * request to the system. classifyResults sorts the system's answer into a PermissionResult, and
 * requestNotificationPermission connects both to a Flutter Result. When the system dialog is
 * shown, the callback is not run; the answer arrives later in an activity's
 * onRequestPermissionsResult under the same request code.
 */
package permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodChannel.Result

object PermissionHelper {
    /**
     * PermissionPlugin matches this code in its permission callback.
     */
    const val NOTIFICATION_CODE = 202208023


    private fun requestPermissions(activity: Activity,
                           requestCode: Int,
                           permissions: Array<out String>,
                           callback: ((Boolean)->Unit)){
        try {
            // Starts true, so an empty array counts as granted; the loop stops at the first
            // permission that is missing.
            var granted = true
            for (permission in permissions) {
                granted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
                if (!granted) break
            }
            if (!granted) {
                // The whole array is requested, including permissions already held, and the
                // callback is not run on this path.
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
                return
            }
            callback(true)
        } catch (e: Exception) {
            // Any exception is reported as false through the callback.
            print("Error Check permission")
            callback(false)
        }
    }

    fun classifyResults(activity: Activity, permissions: Array<out String>, grantResults: IntArray): PermissionResult{
        val deniedResults: MutableList<String> = mutableListOf()
        val grantedResults: MutableList<String> = mutableListOf()
        val shouldExplainResults: MutableList<String> = mutableListOf()

        // Each index of grantResults needs a matching entry in permissions.
        for (i in grantResults.indices){
            when {
                grantResults[i] == PackageManager.PERMISSION_DENIED -> {
                    // A denial that the system still wants explained goes to shouldExplainResults
                    // and other denials go to deniedResults; any value other than
                    // PERMISSION_DENIED counts as granted.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            permissions[i]
                        )
                    )
                        shouldExplainResults.add(permissions[i])
                    else{
                        deniedResults.add(permissions[i])
                    }
                }
                else -> {
                    grantedResults.add(permissions[i])
                }
            }
        }
        return PermissionResult(deniedResults, shouldExplainResults, grantedResults)
    }

    fun requestNotificationPermission(activity: Activity, result: Result) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(
                    activity,
                    NOTIFICATION_CODE,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS)
                ) {
                    result.success(it)
                }
            } else {
                // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so the call
                // answers true.
                result.success(true)
            }
        } catch (ex: Exception) {
            result.error("requestPermission", ex.message, null)
        }
    }
}
