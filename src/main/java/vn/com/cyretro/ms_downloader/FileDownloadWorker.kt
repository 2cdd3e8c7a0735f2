/*
 * Runs file downloads as WorkManager jobs and reports each one both through system notifications
 * and to Flutter method-channel results waiting on the same URL. doWork calls downloadFile, which
 * reads the request from the input Data, creates the notification channel and shows an
 * indeterminate notification. It then asks FileDownloader to fetch the file, turning each progress
 * callback into a percentage notification, and finally posts a finished or failed notification.
 * Back in doWork, every result registered for the URL in the shared companion map is answered on
 * the main thread, and the list is removed. The URL is the single key tying notifications,
 * listeners and work together.
 */
package vn.com.cyretro.ms_downloader

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import downloader.FileDownloader
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * One instance handles one request; its outcome goes to WorkManager as output data and to any
 * listeners stored for that URL.
 */
class FileDownloadWorker(
    private val appContext: Context,
    workerParameters: WorkerParameters
) :
    CoroutineWorker(appContext, workerParameters) {
    companion object {
        /**
         * Maps each file URL to its listeners. Each list is notified once and then removed when
         * the worker for that URL ends. Used on the main thread only, where replies are sent.
         */
        private val callbacks: MutableMap<String, MutableList<MethodChannel.Result>> = HashMap()
        /**
         * Hands out the shared map itself rather than a copy, so whatever is added through it is
         * exactly what doWork later reads and clears.
         */
        fun getCallbacks(): MutableMap<String, MutableList<MethodChannel.Result>> {
            return callbacks
        }

        /**
         * Create the notification channel.
         */
        private fun createNotificationChannel(context: Context) {
            // This id must equal the channel id given to every NotificationCompat.Builder below.
            // Creating a channel whose id already exists does not make a second channel, so
            // calling this before every download is harmless.
            val id = "vn.com.cyretro.msdowloader.channel_id"
            val name = "Download file"
            val descriptionText = ""
            val importance = NotificationManager.IMPORTANCE_HIGH
            val mChannel = NotificationChannel(id, name, importance).apply {
                description = descriptionText
            }
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            notificationManager?.createNotificationChannel(mChannel)
        }

        /**
         * Parse Json format headers to map
         */
        private fun parseHeaders(headerJson: String): Map<String, String> {
            // A malformed header string makes JSONObject throw here. That exception leaves
            // downloadFile and reaches the first catch in doWork, which answers the listeners with
            // null.
            val jsonObj = JSONObject(headerJson)
            val headers = mutableMapOf<String, String>()
            for (key: String in jsonObj.keys()) {
                // Values that are not strings, such as numbers or booleans, are coerced to their
                // text form.
                val value = jsonObj.getString(key)
                headers[key] = value
            }
            return headers
        }

        /**
         * Method show result(finished or failed)
         * @param id: Unique identify of the downloading request
         * @param fileName: Name of the file
         * @param filePath: Downloaded file path if downloaded success. Else null
         */
        private fun showResultNotification(
            context: Context,
            id: Int,
            fileName: String,
            filePath: String?
        ) {
            try {
                // This stays null on failure, so tapping a failed notification opens nothing.
                var mainAction: PendingIntent? = null
                if (filePath != null) {
                    val mimeType = FileDownloader.getMimeType(filePath)

                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // The authority is the package name plus a fixed suffix and must match a
                    // FileProvider declared by the app. Otherwise getUriForFile throws, the catch
                    // below logs it, and no result notification appears.
                    val uri = FileProvider.getUriForFile(
                        context,
                        context.packageName + ".provider.ms_downloader",
                        File(filePath)
                    )
                    intent.setDataAndType(uri, mimeType)

                    // From Android 12 a PendingIntent must state its mutability, hence
                    // FLAG_IMMUTABLE on S and above.
                    mainAction =
                        PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                                (PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT)
                            else (PendingIntent.FLAG_CANCEL_CURRENT)
                        )
                }
                // The result notification is cancelled when tapped and can be dismissed. The
                // channel id must match the one created in createNotificationChannel.
                val builder = NotificationCompat.Builder(
                    context,
                    "vn.com.cyretro.msdowloader.channel_id"
                )
                    .setContentTitle(
                        if (filePath == null) {
                            "Download failed!"
                        } else {
                            "Download finished!"
                        }
                    )
                    .setStyle(NotificationCompat.BigTextStyle().bigText(fileName))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setAutoCancel(true)
                    .setOngoing(false)
                    .setOnlyAlertOnce(false)
                    .setContentIntent(mainAction)
                    .setProgress(0, 0, false)
                val notificationManager = NotificationManagerCompat.from(context)
                // Cancelling first removes the progress notification with the same id. The result
                // is then posted as a new notification that alerts again, instead of silently
                // updating the old one.
                notificationManager.cancel(id)
                notificationManager.notify(id, builder.build())
            } catch (e: Exception) {
                // Any failure here only logs; the downloaded path and the listener replies are
                // unaffected.
                e.printStackTrace()
            }
        }


        /**
         * Show the notification with the progress
         * @param id: Unique identify of the downloading request
         * @param fileName: Name of the file
         * @param progress: Downloading progress. This will be show in the notification's progress bar.
         */
        private fun showProgressNotification(
            context: Context,
            id: Int,
            fileName: String,
            progress: Int
        ) {
            try {
                val builder = NotificationCompat.Builder(
                    context,
                    "vn.com.cyretro.msdowloader.channel_id"
                )
                    .setContentTitle(
                        "Downloading"
                    )
                    .setStyle(NotificationCompat.BigTextStyle().bigText(fileName))
                    .setSmallIcon(
                        if (progress < 100) android.R.drawable.stat_sys_download
                        else android.R.drawable.stat_sys_download_done
                    )
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, progress, false)
                val notificationManager = NotificationManagerCompat.from(context)
                // Because it uses the same id as the indeterminate notification, each call updates
                // that notification in place. setOnlyAlertOnce keeps later updates quiet.
                notificationManager.notify(id, builder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Show an indeterminate notification while the download starts.
         */
        private fun showIndeterminateNotification(context: Context, id: Int, fileName: String) {
            try {
                val builder = NotificationCompat.Builder(
                    context,
                    "vn.com.cyretro.msdowloader.channel_id"
                )
                    .setContentTitle(
                        "Downloading"
                    )
                    .setStyle(NotificationCompat.BigTextStyle().bigText(fileName))
                    .setSmallIcon(
                        android.R.drawable.stat_sys_download
                    )
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(0, 0, true)
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.notify(id, builder.build())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Main method for downloading
         * @param context: Context instance
         * @param inputData: Parameters of the download request
         */
        suspend fun downloadFile(
            context: Context,
            inputData: Data
        ): String? {
            // A missing URL or file name becomes empty, and the check below then returns null
            // before any notification is shown.
            val fileUrl = inputData.getString("KEY_FILE_URL") ?: ""
            val fileHeader =
                parseHeaders(inputData.getString("KEY_FILE_HEADER") ?: "{}")
            val ignoreBadCertificate: Boolean =
                inputData.getBoolean("KEY_IGNORE_SSL", false)
            val connectTimeout: Int =
                inputData.getInt(
                    "KEY_CONNECT_TIMEOUT",
                    30000
                )
            // A read timeout is passed only when the key holds an Int; otherwise FileDownloader
            // gets null. The default 0 is never used, because the key type is checked first.
            val receiveTimeout: Int? =
                if (inputData.hasKeyWithValueOfType(
                        "KEY_READ_TIMEOUT",
                        Int::class.javaObjectType
                    )
                )
                    inputData.getInt("KEY_READ_TIMEOUT", 0) else null
            val fileName = inputData.getString("KEY_FILE_NAME") ?: ""

            if (fileName.isEmpty() || fileUrl.isEmpty()) {
                return null
            }

            createNotificationChannel(context)
            // The notification id is the URL's hash, so every notification for one URL replaces
            // the previous one in the same slot.
            val id = fileUrl.hashCode()

            showIndeterminateNotification(context, id, fileName)

            val filePath = FileDownloader.downloadFile(
                context,
                fileName,
                fileUrl,
                fileHeader,
                ignoreBadCertificate,
                connectTimeout,
                receiveTimeout
            ) { receive, total ->
                showProgressNotification(
                    context,
                    id,
                    fileName,
                    (receive * 100 / total).toInt()
                )
            }
            // The result notification is posted one second after FileDownloader returns.
            delay(1000)

            if (filePath != null) {
                // On success the notification shows the saved file's own name, which may differ
                // from the requested fileName.
                val file = File(filePath)
                showResultNotification(context, id, file.name, filePath)
            } else {
                showResultNotification(context, id, fileName, null)
            }
            return filePath
        }
    }

    override suspend fun doWork(): Result {
        // The URL is read again here because it is the key for the listener list, and downloadFile
        // returns only the path.
        val fileUrl = inputData.getString("KEY_FILE_URL") ?: ""
        var filePath: String?
        try {
            filePath = downloadFile(appContext, inputData)

        } catch (ex: Exception) {
            ex.printStackTrace()
            // MethodChannel.Result replies are sent on the main thread. Removing the list right
            // after the replies means each listener is answered only once per run.
            withContext(Dispatchers.Main) {
                callbacks[fileUrl]?.forEach {
                    it.success(null)
                }
                callbacks.remove(fileUrl)
            }
            return Result.failure()
        }

        // This second try covers the reply step. If a reply throws, the catch below answers any
        // listeners still registered with null and fails the work.
        try {
            withContext(Dispatchers.Main) {
                callbacks[fileUrl]?.forEach {
                    it.success(filePath)
                }
                callbacks.remove(fileUrl)
            }

            // Listeners receive the raw path, even a null or empty one, but WorkManager records
            // success only for a non-empty path.
            return if (filePath != null && filePath.isNotEmpty()) {
                // The file path is exposed to observers of the work under KEY_FILE_URI.
                val outputData = Data.Builder().put("KEY_FILE_URI", filePath).build()
                Result.success(outputData)
            } else {
                Result.failure()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            withContext(Dispatchers.Main) {
                callbacks[fileUrl]?.forEach {
                    it.success(null)
                }
                callbacks.remove(fileUrl)
            }
            return Result.failure()
        }
    }

}
