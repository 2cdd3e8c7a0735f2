/*
 * Serves a single channel method, requestPermission, which asks for the notification permission
 * through PermissionHelper on the attached activity. The Result is kept in pendingResult. If the
 * permission is already held, the helper answers at once. Otherwise the outcome of the system
 * dialog arrives in onRequestPermissionsResult, is classified, and answers pendingResult when the
 * request code is NOTIFICATION_CODE.
 */
package permission

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener

class PermissionPlugin: FlutterPlugin, MethodCallHandler, ActivityAware, RequestPermissionsResultListener {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context
    private var activity: Activity? = null
    /**
     * Holds only the latest call, so a second request made before the dialog closes replaces the
     * first.
     */
    private var pendingResult: Result? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // This registration lets the system's answer to the helper's request reach this object.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "vn.com.cyretro.flutter_mpns/mpns_service")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "requestPermission") {
            // With no attached activity there is nothing to ask from, and the call gets an error.
            pendingResult = result
            activity?.let { PermissionHelper.requestNotificationPermission(it, result) }
                ?: result.error("requestPermission", "Activity is Null.", null)
        } else {
            result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    /**
     * Claims only NOTIFICATION_CODE and returns false for other codes so that other listeners can
     * handle them. An empty grantResults leaves every list empty and so answers true.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        activity?.let {
            val permissionResult = PermissionHelper.classifyResults(it, permissions, grantResults)
            when (requestCode) {
                PermissionHelper.NOTIFICATION_CODE ->{
                    pendingResult?.success(permissionResult.allGranted())
                    return true
                }
                else -> return false
            }
        }
        return false
    }
}
