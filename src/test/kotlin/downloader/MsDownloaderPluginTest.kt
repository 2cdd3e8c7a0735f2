/*
 * Runs the downloader plugin's downloadFile call against a local HTTP server, both directly and
 * through WorkManager, and checks the files written, the notifications posted and the permission
 * flow. The server binds port 0 so the system picks a free port; its handler records the X-Token
 * header, redirects /moved.txt to /a.txt with a 302, serves "hello" with 200 for /a.txt and 404
 * for anything else. Each test sends calls with download and awaits them on the Host; WorkManager
 * runs take longer, so those awaits allow 20 seconds. The server is stopped after every test.
 */
package downloader

import android.Manifest
import android.app.NotificationManager
import android.app.Notification
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.com.cyretro.eoffice.Host
import vn.com.cyretro.eoffice.answerPermissionDialog
import vn.com.cyretro.eoffice.Reply
import java.io.File
import java.net.InetSocketAddress
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class MsDownloaderPluginTest {
    private val host = Host()
    /**
     * The four permissions the plugin asks for in one dialog, in this order; tests grant all of
     * them up front unless they exercise the dialog.
     */
    private val permissions = arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS
    )
    /**
     * Written on the server's thread by the handler, read by the test after the download has
     * finished.
     */
    private var token: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            token = exchange.requestHeaders.getFirst("X-Token")
            val moved = exchange.requestURI.path == "/moved.txt"
            if (moved) exchange.responseHeaders.add("Location", "/a.txt")
            val body = (if (moved) "moved" else "hello").toByteArray()
            // A 404 still sends a "hello" body, so a failed download cannot be told apart by its
            // body alone, only by the status.
            exchange.sendResponseHeaders(if (moved) 302 else if (exchange.requestURI.path == "/a.txt") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/a.txt"

    @After
    fun stop() = server.stop(0)

    private fun download(url: String, workManager: Boolean, headers: Map<String, String> = emptyMap(), ignoreSSL: Boolean = false) =
        host.send("ms_downloader", "downloadFile",
            mapOf("url" to url, "fileName" to "a.txt", "useWorkManager" to workManager, "headers" to headers, "ignoreSSL" to ignoreSSL))

    /**
     * Titles of every notification posted so far, in posting order, used to check that only one
     * notification was posted.
     */
    private fun notificationTitles() = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun downloadsWithoutWorkManager() {
        shadowOf(host.app).grantPermissions(*permissions)
        val sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val reply = host.await(download(url, false, ignoreSSL = true))!!
        assertEquals("hello", File(reply.value as String).readText())
        // ignoreSSL must not replace the process-wide default socket factory: the same instance is
        // still installed after the download.
        assertSame(sslSocketFactory, HttpsURLConnection.getDefaultSSLSocketFactory())
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Download finished!", notification.extras.getString(Notification.EXTRA_TITLE))
        // Masking with both flags shows the finished notification can be dismissed by a tap and is
        // not left ongoing.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags and (Notification.FLAG_AUTO_CANCEL or Notification.FLAG_ONGOING_EVENT))
        // /moved.txt answers 302 to /a.txt, so reading "hello" shows the redirect is followed.
        val redirected = host.await(download(url.replace("a.txt", "moved.txt"), false))!!
        assertEquals("hello", File(redirected.value as String).readText())
    }

    @Test
    fun everyCallerOfOneUrlGetsThePathFromTheWorker() {
        shadowOf(host.app).grantPermissions(*permissions)
        val first = download(url, true)
        val second = download(url, true)
        // Both calls for the same URL wait on one worker, so the second gets the exact path the
        // first got.
        val path = host.await(first, 20_000)!!.value as String
        assertEquals("hello", File(path).readText())
        assertEquals(Reply("success", path), host.await(second))
    }

    @Test
    fun missingPermissionsAreRequestedAndTheCallRunsOnceGrantedOrIsAnsweredNullWhenDenied() {
        val denied = download(url, false)
        host.idle()
        answerPermissionDialog(host.activity, false)
        // Denying the dialog answers the call with a null success rather than an error.
        assertEquals(Reply("success", null), host.await(denied))
        val reply = download(url, false)
        host.idle()
        val request = shadowOf(host.activity).lastRequestedPermission
        // The dialog uses request code 1001 and asks for all four permissions together.
        assertEquals(1001, request.requestCode)
        assertArrayEquals(permissions, request.requestedPermissions)
        // Until the dialog is answered the call stays pending; granting then runs the download and
        // answers with the file's path.
        assertNull(reply.get())
        answerPermissionDialog(host.activity, true)
        assertEquals("hello", File(host.await(reply)!!.value as String).readText())
    }

    @Test
    fun emptyUrlOrFileNameIsAnsweredNull() {
        shadowOf(host.app).grantPermissions(*permissions)
        assertEquals(Reply("success", null), host.await(download("", false)))
        // An empty fileName is answered null even without the useWorkManager, headers and
        // ignoreSSL keys.
        assertEquals(Reply("success", null), host.call("ms_downloader", "downloadFile", mapOf("url" to url, "fileName" to "")))
    }

    @Test
    fun headersAreSentAsGiven() {
        shadowOf(host.app).grantPermissions(*permissions)
        host.await(download(url, true, mapOf("X-Token" to "t 1")), 20_000)
        // The header value, space included, reaches the server unchanged.
        assertEquals("t 1", token)
    }

    @Test
    fun aFailedDownloadAnswersNullToEveryWaitingCaller() {
        shadowOf(host.app).grantPermissions(*permissions)
        val missing = url.replace("a.txt", "missing.txt")
        val first = download(missing, true)
        val second = download(missing, true)
        assertEquals(Reply("success", null), host.await(first, 20_000))
        assertEquals(Reply("success", null), host.await(second))
        // Both waiting callers get null, and only one failure notification is posted for the
        // shared download.
        assertEquals(listOf("Download failed!"), notificationTitles())
    }

    @Test
    fun mimeTypeFollowsTheExtensionInAnyCase() {
        // The extension is matched case-insensitively: "A.PDF" gives application/pdf.
        assertEquals("application/pdf", FileDownloader.getMimeType("/d/A.PDF"))
        assertEquals("image/jpeg", FileDownloader.getMimeType("x.jpeg"))
        assertEquals("text/plain", FileDownloader.getMimeType("notes.log"))
        assertEquals("*/*", FileDownloader.getMimeType("README"))
        assertEquals("*/*", FileDownloader.getMimeType("a.unknown"))
    }
}
