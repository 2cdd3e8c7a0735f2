/*
 * Serves the "misa_utils" Flutter method channel on Android. onMethodCall sends each method name
 * to a device query, an intent launch or a helper, and answers through the Result it was given.
 * Engine attachment supplies the application context and the channel. Activity attachment supplies
 * the activity and a BiometricManager, and registers this object for activity and permission
 * results. Calls that need a window answer "UNAVAILABLE" while no activity is attached. The e-sign
 * launch and the two permission requests keep their Result in a field so that a later activity or
 * permission callback can answer it, and each new call of the same kind replaces the stored one.
 */
package app.files

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.io.File

class MisaUtilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, ActivityResultListener, RequestPermissionsResultListener {
    /**
     * Set on engine attach and cleared on engine detach; openFile, getDownloadFolderPath and share
     * reach it only through safe calls.
     */
    private var context: Context? = null
    /**
     * Set on attach and reattach and nulled by both detach callbacks, so each handler that needs a
     * window checks it for null first.
     */
    private var activity: Activity? = null
    /**
     * Created from the activity on attach; getAvailableBiometrics reads it only after finding an
     * attached activity, and by then this has been set.
     */
    lateinit var biometricManager: BiometricManager
    private lateinit var channel: MethodChannel
    /**
     * Result of the latest openESignApp call; onActivityResult answers it with true when the
     * e-sign launch request code comes back.
     */
    private var eSignResult: Result? = null
    /**
     * Result of the latest camera permission call; onRequestPermissionsResult answers it for
     * request code 202208021.
     */
    private var cameraPermissionResult: Result? = null
    /**
     * Result of the latest photo library permission call; onRequestPermissionsResult answers it
     * for request code 202208022.
     */
    private var photoPermissionResult: Result? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Any result carrying the e-sign launch code answers the stored call with true, whatever
        // resultCode the other app returned.
        if (requestCode == ESignLauncher.LAUNCH_REQUEST_CODE){
            eSignResult?.success(true)
        }
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Also reached through onReattachedToActivityForConfigChanges, so activity and
        // biometricManager are rebuilt from the new activity after a configuration change.
        biometricManager = BiometricManager.from(binding.activity)
        binding.addRequestPermissionsResultListener(this)
        binding.addActivityResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        // The channel name has to match the one the Dart side uses; the method names in
        // onMethodCall form the protocol on top of it.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "misa_utils")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
        // Removing the handler stops further calls from reaching this object once the engine is
        // gone.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getDeviceID" -> {
                val deviceID = getDeviceId()
                // Settings.Secure can return null, and both null and an empty string are reported
                // as an error rather than as a value.
                if (deviceID != null && deviceID != "") result.success(deviceID)
                else result.error("UNAVAILABLE", "DeviceID not available.", null)

            }
            "openUrl" -> {
                if (activity == null) {
                    result.error("UNAVAILABLE", "Activity is Null.", null)
                } else {
                    // The argument is cast straight to String; an argument of any other type
                    // throws ClassCastException out of the handler.
                    val url: String = call.arguments as String
                    // Answers true once the view intent has started and false when no app can
                    // handle the URL.
                    result.success(openUrl(url))
                }
            }
            "openAppSetting"->{
                activity?.let {
                    PermissionHelper.openAppSettings(it)
                    result.success(true)
                } ?: result.error("UNAVAILABLE", "Activity is Null.", null)
            }

            "getAvailableBiometrics" -> {
                result.success(getAvailableBiometrics())
            }

            "getDeviceName" -> {
                // Build.MODEL is the hardware model string, not a name the user has set.
                result.success(Build.MODEL)
            }

            "share" -> {
                share(call, result)
            }

            "openFile" -> {
                // The chain is null when either context or activity is missing, and the handler
                // then falls through to the OpenResult.Error answer. A non-String argument becomes
                // a null filePath through the safe cast instead of throwing.
                val openResult = context?.let { context ->
                    activity?.let { activity ->
                        FileOpener(
                            context = context,
                            activity = activity,
                            filePath = call.arguments as? String
                        ).open()
                    }
                }?.toValue()
                openResult?.let {
                    result.success(openResult)
                    // Returning here keeps the call at a single answer.
                    return
                }
                result.success(OpenResult.Error.toValue())
            }

            "getDownloadFolderPath" -> {
                // The app-specific external Downloads folder; getExternalFilesDir returns null
                // when shared storage is unavailable, and that null is sent back as it is.
                val downloadPath: File? = context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                result.success(downloadPath?.path)
            }

            "openESignApp" -> {
                activity?.let {
                    // Stored before the launch so that onActivityResult can answer when the e-sign
                    // app returns; when the app is not installed, ESignLauncher answers false at
                    // once instead.
                    eSignResult = result
                    ESignLauncher.openESignApp(it, result)
                } ?: result.error("UNAVAILABLE", "Activity is Null.", null)

            }

            "isInstalledESignApp" -> {
                activity?.let {
                    result.success(ESignLauncher.isESignAppInstalled(it))
                } ?: result.error("UNAVAILABLE", "Activity is Null.", null)
            }

            "isGrantCameraPermission" -> {
                // Kept for onRequestPermissionsResult, which answers it when the system dialog
                // closes.
                cameraPermissionResult = result
                activity?.let {
                    PermissionHelper.requestCameraPermission(it, result)
                } ?: result.error("UNAVAILABLE", "Activity is Null.", null)
            }

            "isGrantPhotoLibraryPermission" -> {
                // Kept for onRequestPermissionsResult, which answers it when the system dialog
                // closes.
                photoPermissionResult = result
                activity?.let {
                    PermissionHelper.requestMediaPermission(it, result)
                } ?: result.error("UNAVAILABLE", "Activity is Null.", null)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Routes the system's answer by request code to the stored camera or photo Result. Unknown
     * codes return false so that other listeners can take them, and with no activity attached
     * nothing is answered.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        activity?.let {
            val permissionResult = PermissionHelper.parseResults(it, permissions, grantResults)
            when (requestCode) {
                202208021 -> {
                    cameraPermissionResult?.success(permissionResult.isAllGranted)
                }
                202208022 -> {
                    photoPermissionResult?.success(permissionResult.isAllGranted)
                }
                else -> return false
            }
            return true
        }
        return false
    }

    private fun openUrl(url: String): Boolean {
        try {
            // onMethodCall checks activity before calling here, so false comes only from a missing
            // handler app.
            activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    // Get Biometrics
    private fun getAvailableBiometrics(): ArrayList<String> {
        // Gives an empty list when no live activity is attached; otherwise it collects one tag for
        // each check that passes.
        val result = ArrayList<String>()
        if (activity == null || activity!!.isFinishing) {
            return result
        }

        val packageManager = activity!!.packageManager
        val sdkInt = Build.VERSION.SDK_INT
        // Weak and strong are tested separately, so a device that passes both can report ["weak",
        // "strong", "fingerprint"].
        if (biometricManager.canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            result.add("weak")
        }
        if (biometricManager.canAuthenticate(BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
            result.add("strong")
            // Hardware tags are added only inside the strong branch. Face and iris features exist
            // only from Android Q (API 29), so they are queried only there.
            if (sdkInt >= Build.VERSION_CODES.P) {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    result.add("fingerprint")
                }
                if (sdkInt >= Build.VERSION_CODES.Q) {
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)) {
                        result.add("face")
                    }
                    if (packageManager.hasSystemFeature(PackageManager.FEATURE_IRIS)) {
                        result.add("iris")
                    }
                }
            } else  // SDK < P
            {
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    result.add("fingerprint")
                }
            }
        }
        return result
    }

    // Get Device ID
    private fun getDeviceId(): String? {
        // Reads ANDROID_ID through the application context's content resolver.
        return Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
    }

    /**
     * Joins a non-empty text and linkUrl with a blank line, so text "Hi" and linkUrl "L" give
     * "Hi", an empty line, then "L". A missing or empty title fails the call before anything is
     * shared.
     */
    private fun share(call: MethodCall, result: Result) {
        try {
            val title: String? = call.argument<String>("title")
            val text: String? = call.argument<String>("text")
            val linkUrl: String? = call.argument<String>("linkUrl")
            val chooserTitle: String? = call.argument<String>("chooserTitle")
            if(title.isNullOrEmpty()) {
                result.error("FlutterShare: Title cannot be null or empty", null, null)
                return
            }

            val textParts: ArrayList<CharSequence> = ArrayList()
            if(!text.isNullOrEmpty()) {
                textParts.add(text)
            }
            if(!linkUrl.isNullOrEmpty()) {
                textParts.add(linkUrl)
            }
            // Stays empty when neither part is given, so the share then carries only the subject.
            var shareText = ""
            if (textParts.isNotEmpty()) {
                shareText = TextUtils.join("\n\n", textParts)
            }
            val shareIntent: Intent = Intent().apply {
                this.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this.action = Intent.ACTION_SEND
                this.type = "text/plain"
                this.putExtra(Intent.EXTRA_SUBJECT, title)
                this.putExtra(Intent.EXTRA_TEXT, shareText)
            }
            val chooserIntent: Intent = Intent.createChooser(shareIntent, chooserTitle).apply {
                this.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                this.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Started from the application context rather than an activity, which needs
            // FLAG_ACTIVITY_NEW_TASK on the intent.
            context?.startActivity(chooserIntent)
            result.success(true)
        }
        catch (e: Exception) {
            result.error(e.message!!, null, null)
        }
    }
}
