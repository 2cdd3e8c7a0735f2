/*
 * Downloads a file over HTTP or HTTPS into shared device storage and returns where it was written,
 * or null if the download fails. downloadFile picks a MIME type from the file name with
 * getMimeType and opens a connection through openConnection, which sets timeouts, headers,
 * redirect following and, when trustAll is set, the trust-all socket factory and host name check.
 * It then streams the body with copyStream, which reports progress. On Android Q and later the
 * file goes into a MediaStore entry whose path is read back with getFilePathFromUri; on older
 * versions it is written to a public directory through a FileProvider URI. The object keeps no
 * state between calls.
 */
package downloader

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

object FileDownloader {
    private class TrustAllManager : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) { }
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) { }
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /**
     * Reads the DATA column of the first row the resolver returns for uri. The result is null when
     * the query gives no cursor or no rows, and also when the column is missing, because
     * getColumnIndexOrThrow then throws an IllegalArgumentException that is caught here.
     */
    private fun getFilePathFromUri(context: Context, uri: Uri): String? {
        var filePath: String? = null
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    filePath = cursor.getString(columnIndex)
                }
            }
        } catch (ex: IllegalArgumentException) {
            ex.printStackTrace()
        }
        return filePath
    }

    // Gives this connection alone an SSL socket factory that accepts any server certificate
    private fun trustAllCertificates(connection: HttpsURLConnection) {
        try {
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(TrustAllManager()), SecureRandom())
            connection.sslSocketFactory = sslContext.socketFactory
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // For setup http headers, connect time out
    private fun openConnection(fileUrl: String, trustAll: Boolean, connectTimeout: Int, readTimeout: Int?, headers: Map<String, String>): HttpURLConnection? {
        // A malformed URL throws here, and downloadFile catches it and returns null.
        val url = URL(fileUrl)
        var connection: HttpURLConnection? = null
        // With trustAll on an https URL, a connection that is not an HttpsURLConnection leaves
        // connection null, which downloadFile also turns into a null result.
        if (trustAll) {
            if (url.protocol.lowercase(Locale.US) == "https") {
                val urlConnection = url.openConnection()
                if (urlConnection is HttpsURLConnection) {
                    trustAllCertificates(urlConnection)
                    urlConnection.hostnameVerifier = HostnameVerifier { _, _ -> true }
                    connection = urlConnection
                }
            } else {
                connection = (url.openConnection() as? HttpURLConnection)
            }
        } else {
            connection = (url.openConnection() as? HttpURLConnection)
        }

        connection?.connectTimeout = connectTimeout
        // A null readTimeout keeps the connection's own default.
        readTimeout?.let { connection?.readTimeout = it }
        connection?.instanceFollowRedirects = true

        if (headers.isNotEmpty()) {
            for ((key, value) in headers) {
                connection?.setRequestProperty(key, value)
            }
            connection?.doInput = true
        }
        return connection
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The next read happens before each progress
     * call, so every call reports the total after a chunk was written, and the last call comes
     * after the read that hit end of stream. For a 20000-byte body the calls carry 8192, 16384 and
     * 20000. fileSize is passed through unchanged.
     */
    private fun copyStream(inputStream: InputStream, outputStream: OutputStream, fileSize: Long, onProgress: ((Long, Long) -> Unit)?) {
        val buffer = ByteArray(8192) // 8KB
        var bytesRead: Int
        var totalBytesRead: Long = 0
        bytesRead = inputStream.read(buffer)
        while (bytesRead >= 0) {
            outputStream.write(buffer, 0, bytesRead)
            totalBytesRead += bytesRead
            bytesRead = inputStream.read(buffer)
            onProgress?.invoke(totalBytesRead, fileSize)
        }
    }

    /**
     * Returns the stored file's path, or null when no connection can be opened, the status is
     * outside 2xx, the MediaStore insert fails or any exception is thrown. Once a connection
     * exists, the finally block disconnects it on every path.
     */
    fun downloadFile(context: Context,
                     fileName: String,
                     fileUrl: String,
                     headers: Map<String, String>,
                     trustAll: Boolean,
                     connectTimeout: Int,
                     readTimeout: Int?,
                     onProgress: ((Long, Long) -> Unit)?): String? {

        // The type comes only from the extension of fileName, not from the response's
        // Content-Type, and it decides both the collection and the folder used below.
        val mimeType = getMimeType(fileName)
        val connection = try {
            openConnection(fileUrl, trustAll, connectTimeout, readTimeout, headers)
        } catch (e : Exception) {
            e.printStackTrace()
            return null
        } ?: return null

        // Declared outside try so the catch block can delete a MediaStore entry created before a
        // failure. It stays null on the pre-Q branch, because that branch declares its own uri.
        var uri: Uri? = null
        try {
            connection.connect()
            // A redirect that is not followed, such as http to https, or an error status has no file
            if (connection.responseCode !in 200..299) return null
            // contentLengthLong is -1 when the server gives no length, and that value reaches
            // onProgress as is.
            val fileSize = connection.contentLengthLong
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val contentValues = ContentValues()
                val contentResolver = context.contentResolver
                var contentUri: Uri
                when {
                    mimeType.startsWith("image") -> {
                        contentValues.put(MediaStore.Images.Media.TITLE, fileName)
                        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        contentValues.put(MediaStore.Images.Media.DESCRIPTION, "")
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                        contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                        contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                        // RELATIVE_PATH puts the file in a fixed subfolder of Pictures. The video
                        // and downloads cases use the same subfolder under their own directories.
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "MISA")
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    }

                    mimeType.startsWith("video") -> {
                        contentValues.put(MediaStore.Video.Media.TITLE, fileName)
                        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
                        contentValues.put(MediaStore.Video.Media.DESCRIPTION, "")
                        contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType)
                        contentValues.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis())
                        contentValues.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis())
                        contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + File.separator + "MISA")
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    }
                    else -> {
                        contentValues.put(MediaStore.Downloads.TITLE, fileName)
                        contentValues.put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                        contentValues.put(MediaStore.Downloads.MIME_TYPE, mimeType)
                        contentValues.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + File.separator + "MISA")
                        contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    }
                }
                // The entry exists before any bytes arrive, so if a later step throws, the catch
                // block deletes it.
                uri = contentResolver.insert(contentUri, contentValues)
                if (uri == null)  {
                    return null
                }
                connection.inputStream.use { inputStream ->
                    contentResolver.openOutputStream(uri).use { outputStream ->
                        if (outputStream != null) {
                            copyStream(inputStream, outputStream, fileSize, onProgress)
                        }
                    }
                }
                // The path is read back from the new entry and can be null even when the copy
                // succeeded.
                return getFilePathFromUri(context, uri)
            } else {
                val pathDir = when {
                    mimeType.startsWith("image") -> Environment.DIRECTORY_PICTURES
                    // Older versions use the same image, video and other split as the MediaStore
                    // branch, but with no subfolder.
                    mimeType.startsWith("video") -> Environment.DIRECTORY_MOVIES
                    else -> Environment.DIRECTORY_DOWNLOADS
                }
                val filePath = Environment.getExternalStoragePublicDirectory(pathDir).toString() + "/" + fileName
                // getUriForFile throws IllegalArgumentException unless the app declares a
                // FileProvider with this authority whose paths cover the target directory. The
                // catch block then returns null.
                val uri = FileProvider.getUriForFile(context, context.packageName + ".provider.ms_downloader", File(filePath))
                connection.inputStream.use { inputStream ->
                    context.contentResolver.openOutputStream(uri)?.use { outputStream ->
                        copyStream(inputStream, outputStream, fileSize, onProgress)
                    }
                }
                // Unlike the Q branch, this returns the path built above rather than one read back
                // from a provider.
                return filePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The media store entry of a download that failed part way is removed
            uri?.let { context.contentResolver.delete(it, null, null) }
            return null
        } finally {
            // Runs after every return inside try, including the early ones, so the connection is
            // released on every path.
            connection.disconnect()
        }
    }

    fun getMimeType(filePath: String): String {
        when (File(filePath).extension.lowercase(Locale.getDefault())) {
            "torrent"                   -> return "application/x-bittorrent"
            "c", "h", "rc", "sh", "cpp",
            "log", "txt", "xml", "conf",
            "java", "prop"              -> return "text/plain"
            "z"                         -> return "application/x-compress"
            "gz"                        -> return "application/x-gzip"
            "js"                        -> return "application/x-javascript"
            "3gp"                       -> return "video/3gpp"
            "asf"                       -> return "video/x-ms-asf"
            "avi"                       -> return "video/x-msvideo"
            "bin", "exe", "class"       -> return "application/octet-stream"
            "bmp"                       -> return "image/bmp"
            "csv", "xls"                -> return "application/vnd.ms-excel"
            "doc"                       -> return "application/msword"
            "gif"                       -> return "image/gif"
            "gpx"                       -> return "application/gpx+xml"
            "htm", "html"               -> return "text/html"
            "jar"                       -> return "application/java-archive"
            "jpeg", "jpg"               -> return "image/jpeg"
            "kml"                       -> return "application/vnd.google-earth.kml+xml"
            "m3u"                       -> return "audio/x-mpegurl"
            "m4a"                       -> return "audio/mp4a-latm"
            "m4b"                       -> return "audio/mp4a-latm"
            "m4p"                       -> return "audio/mp4a-latm"
            "m4u"                       -> return "video/vnd.mpegurl"
            "m4v"                       -> return "video/x-m4v"
            "mp2", "mp3"                -> return "audio/x-mpeg"
            "mp4"                       -> return "video/mp4"
            "mpg4"                      -> return "video/mp4"
            "mov"                       -> return "video/quicktime"
            "mpc"                       -> return "application/vnd.mpohun.certificate"
            "mpeg", "mpg", "mpe"        -> return "video/mpeg"
            "msg"                       -> return "application/vnd.ms-outlook"
            "ogg"                       -> return "audio/ogg"
            "pdf"                       -> return "application/pdf"
            "png"                       -> return "image/png"
            "pps", "ppt"                -> return "application/vnd.ms-powerpoint"
            "rtf"                       -> return "application/rtf"
            "tar"                       -> return "application/x-tar"
            "tgz"                       -> return "application/x-compressed"
            "wav"                       -> return "audio/x-wav"
            "wma"                       -> return "audio/x-ms-wma"
            "wmv"                       -> return "video/x-ms-wmv"
            "wps"                       -> return "application/vnd.ms-works"
            "zip"                       -> return "application/x-zip-compressed"
            "docx"                      -> return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "gtar"                      -> return "application/x-gtar"
            "mpga"                      -> return "audio/mpeg"
            "pptx"                      -> return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "rmvb"                      -> return "audio/x-pn-realaudio"
            "xlsx"                      -> return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> return "*/*"
        }

    }
}
