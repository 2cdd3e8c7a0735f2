/*
 * Connects a Flutter method channel named "ms_downloader" to file downloads on Android. A
 * "downloadFile" call first checks storage or media and notification permissions. While the system
 * permission dialog is open, it parks the call and result, and it resumes from
 * onRequestPermissionsResult. It then packs the arguments into WorkManager Data and either
 * enqueues a unique background job keyed by the URL or runs FileDownloadWorker.downloadFile
 * directly on the IO dispatcher and answers with its return value. The activity reference follows
 * the activity lifecycle callbacks, and permission checks are skipped while no activity is
 * attached.
 */
package downloader

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.NonNull
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import vn.com.cyretro.ms_downloader.FileDownloadWorker

class MsDownloaderPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {
    private lateinit var channel: MethodChannel
    private var context: Context? = null
    private var activity: Activity? = null
    /**
     * Coroutines start on the main thread, so every Result is answered from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    /**
     * There is a single slot for a call waiting on permissions. checkOrRequestPermissions sets it,
     * and downloadFile clears it once the check passes.
     */
    private var pendingCall: MethodCall? = null
    private var pendingResult: Result? = null
    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    ) {
        // The application context is used, not the activity, so downloads and WorkManager do not
        // depend on an activity being attached.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ms_downloader")
        channel.setMethodCallHandler(this)
    }

    private fun downloadFile(@NonNull call: MethodCall, @NonNull result: Result) {
        scope.launch {
            try {
                // False means a permission request is pending. The call and result are kept, and
                // onRequestPermissionsResult runs this method again once all are granted, or
                // answers null when any is denied.
                if (!checkOrRequestPermissions(call, result)) return@launch
                // Clearing these means a later permission answer with code 1001 finds no call to
                // rerun.
                pendingCall = null
                pendingResult = null
                val context = context ?: return@launch
                // If the arguments are not a map, the cast throws and the catch below reports
                // downloadException.
                val arguments = call.arguments as Map<*, *>
                // A missing or non-Boolean flag defaults to the WorkManager path.
                val isWorkManagerDownload = arguments["useWorkManager"] as? Boolean ?: true
                val downloadUrl = arguments["url"] as? String ?: ""
                val downloadFileName = arguments["fileName"] as? String ?: ""
                // A missing or empty URL or file name answers null instead of an error.
                if (downloadUrl.isEmpty() || downloadFileName.isEmpty()) {
                    result.success(null)
                    return@launch
                }
                val downloadInputDataBuilder = Data.Builder().putString(
                    "KEY_FILE_NAME", downloadFileName
                ).putString(
                    "KEY_FILE_URL", downloadUrl
                )
                (arguments["headers"] as? Map<*, *>)?.let {
                    // Data holds only primitives and strings, so the headers travel as one JSON
                    // string. For example, {Accept: text/plain} becomes {"Accept":"text/plain"},
                    // and a null value becomes the string "null".
                    if (it.isNotEmpty()) downloadInputDataBuilder.putString(
                        "KEY_FILE_HEADER",
                        JSONObject().apply {
                            it.forEach { entry ->
                                put(entry.key.toString(), entry.value.toString())
                            }
                        }.toString()
                    )
                }
                (arguments["ignoreSSL"] as? Boolean)?.let {
                    downloadInputDataBuilder.putBoolean(
                        "KEY_IGNORE_SSL", it
                    )
                }
                (arguments["connectTimeout"] as? Int)?.let {
                    // The standard codec delivers Dart ints beyond 32 bits as Long, and those fail
                    // this cast and are left out.
                    downloadInputDataBuilder.putInt(
                        "KEY_CONNECT_TIMEOUT", it
                    )
                }
                (arguments["readTimeout"] as? Int)?.let {
                    downloadInputDataBuilder.putInt(
                        "KEY_READ_TIMEOUT", it
                    )
                }
                val downloadInputData = downloadInputDataBuilder.build()
                if (isWorkManagerDownload) {
                    // The job waits until there is a connected network, the battery is not low and
                    // storage is not low.
                    val constraints = Constraints.Builder().setRequiredNetworkType(
                        NetworkType.CONNECTED
                    ).setRequiresBatteryNotLow(true).setRequiresStorageNotLow(true).build()
                    val fileDownloadWorkRequest = OneTimeWorkRequestBuilder<FileDownloadWorker>()
                        .setConstraints(constraints).setInputData(downloadInputData).build()
                    // The work name is the URL, and with KEEP a second request for a URL whose
                    // work is still pending or running is dropped. Its result is still added to
                    // the same list below.
                    WorkManager.getInstance(context).enqueueUniqueWork(
                        downloadUrl, ExistingWorkPolicy.KEEP, fileDownloadWorkRequest
                    )
                    // On this path the Result is not answered here. It is only added to the list
                    // that FileDownloadWorker's callback map holds for this URL.
                    val callbackList = FileDownloadWorker.getCallbacks()
                    if (callbackList[downloadUrl] == null) {
                        callbackList[downloadUrl] = mutableListOf(result)
                    } else {
                        callbackList[downloadUrl]?.add(result)
                    }
                    return@launch
                } else {
                    // The download runs off the main thread, where Android forbids network access
                    val filePath = withContext(Dispatchers.IO) {
                        FileDownloadWorker.downloadFile(context, downloadInputData)
                    }
                    // The direct path answers with whatever FileDownloadWorker.downloadFile
                    // returned.
                    result.success(filePath)
                }

            } catch (e: Exception) {
                // Any exception in the steps above, including failed casts, reaches Dart as the
                // error code "downloadException".
                e.printStackTrace()
                result.error("downloadException", e.message, null)
            }
        }
    }

    /**
     * Returns false only after starting a permission request. When no activity is attached, it
     * returns true without checking anything.
     */
    private fun checkOrRequestPermissions(@NonNull call: MethodCall, @NonNull result: Result) : Boolean {
        try {
            activity?.let {
                // From API 33 the granular media permissions and notification permission are
                // required; older releases need read and write external storage.
                val requiredPermissions =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                    else arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                val notGrantPermissions = requiredPermissions.filter { permission ->
                    ContextCompat.checkSelfPermission(
                        it, permission
                    ) != PackageManager.PERMISSION_GRANTED
                }
                if (notGrantPermissions.isNotEmpty()) {
                    pendingCall = call
                    pendingResult = result
                    // The whole list is requested, not only the missing entries. The request code
                    // 1001 is what onRequestPermissionsResult matches on.
                    ActivityCompat.requestPermissions(
                        it, requiredPermissions, 1001
                    )
                    return false
                }
            }
        } catch (e: Exception) {
            result.error("requestPermission", e.message, null)
        }
        return true
    }


    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        if (call.method == "downloadFile") {
            downloadFile(call, result)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        // Registering here routes the system permission answers to onRequestPermissionsResult.
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Reattaching takes the same steps as a first attach, storing the new activity and
        // registering the listener on the new binding.
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ): Boolean {
        // Returning false for other request codes leaves them to other listeners.
        if (requestCode != 1001) return false
        val permanentlyDenied = mutableListOf<String>()
        val denied = mutableListOf<String>()
        val granted = mutableListOf<String>()
        grantResults.forEachIndexed { index, element ->
            if (element == PackageManager.PERMISSION_DENIED) {
                // A true rationale after a denial means the app may ask again. False means the
                // user chose not to be asked again, so the permission is counted as permanently
                // denied.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity!!, permissions[index]
                    )
                ) {
                    denied.add(permissions[index])
                } else {
                    permanentlyDenied.add(permissions[index])
                }
            } else {
                granted.add(permissions[index])
            }
        }
        // When everything was granted, downloadFile runs again with the parked call; it rechecks
        // permissions and then proceeds. Any denial answers null.
        pendingCall?.let {
            pendingResult?.let { result ->
                if (permanentlyDenied.isEmpty() && denied.isEmpty()) downloadFile(
                    it, result
                ) else result.success(null)
            }

        }
        // Because the rerun of downloadFile is queued on the main dispatcher, the pending fields
        // are still set here. The method reports the answer as handled only when a call was
        // waiting and no permission was denied.
        return pendingCall != null && pendingResult != null && permanentlyDenied.isEmpty() && denied.isEmpty()
    }

}
