package app.files

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import io.flutter.plugin.common.MethodChannel.Result
import version.Version

/**
 * Checks for, opens or installs the companion app identified by PACKAGE_ESIGN.
 */
internal object ESignLauncher {

    const val LAUNCH_REQUEST_CODE = 202208020

    private const val PACKAGE_ESIGN = "vn.com.cyretro.esignrm"

    private val VERSION_BASE = Version(5, 6, 0)

    /**
     * Gives "" when the package is missing or cannot be read; launchESignApp turns that into 0.0.0.
     */
    private fun getAppVersionName(context: Context): String = try {
        context.packageManager.getPackageInfo(PACKAGE_ESIGN, 0).versionName
    } catch (e: Exception) {
        ""
    }

    private fun isPackageInstalled(packageManager: PackageManager): Boolean {
        return try {
            packageManager.getPackageInfo(PACKAGE_ESIGN, PackageManager.GET_META_DATA)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isESignAppInstalled(activity: Activity): Boolean = isPackageInstalled(activity.packageManager)

    fun openESignApp(activity: Activity, result: Result) {
        if (isPackageInstalled(activity.packageManager)) {
            launchESignApp(activity, result)
        } else {
            openAppStore(activity)
            result.success(false)
        }
    }

    private fun openAppStore(activity: Activity) {
        try {
            // Tries the store app's market scheme first, then the web store page when no app
            // handles that scheme.
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$PACKAGE_ESIGN")))
        } catch (exception: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$PACKAGE_ESIGN")))
        }
    }

    private fun launchESignApp(activity: Activity, result: Result) {
        try {
            // The version name is read part by part: "5.7" and "5.10.1" are above VERSION_BASE. A
            // part that is not a number gives 0.
            val parts = getAppVersionName(activity).split(".")
                .map { it.toIntOrNull()?.coerceIn(0, 255) ?: 0 } + listOf(0, 0, 0)
            val installedVersion = Version(parts[0], parts[1], parts[2])
            var launchIntent = activity.packageManager.getLaunchIntentForPackage(PACKAGE_ESIGN)
            // Drops any flags the launch intent came with. NEW_TASK is not set, as the system
            // would then answer the launch at once as cancelled.
            launchIntent?.flags = 0
            // Thêm Action đối với phiên bản lớn hơn 5.6.
            if (installedVersion > VERSION_BASE && launchIntent != null) {
                launchIntent.action = PACKAGE_ESIGN
            }

            // The return is delivered to onActivityResult with LAUNCH_REQUEST_CODE.
            if (launchIntent != null) activity.startActivityForResult(launchIntent, LAUNCH_REQUEST_CODE)
        } catch (ex: Exception) {
            result.error("Exception", "Không thể mở Example Signer", ex)
        }
    }

}
