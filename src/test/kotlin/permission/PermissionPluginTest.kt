/*
 * Checks the notification permission channel and how permission results are sorted.
 * requestPermission is sent without awaiting, the dialog is played with answerPermissionDialog,
 * and only then is the reply awaited. Because Host fails a test on any second reply to one call,
 * running the notification and camera requests one after the other in both orders shows that each
 * dialog's result reaches only the call that opened it.
 */
package permission

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.com.cyretro.eoffice.Host
import vn.com.cyretro.eoffice.answerPermissionDialog
import vn.com.cyretro.eoffice.Reply

@RunWith(RobolectricTestRunner::class)
class PermissionPluginTest {
    private val host = Host()

    @Test
    fun requestPermissionAsksForNotificationsThenAnswers() {
        val reply = host.send("vn.com.cyretro.flutter_mpns/mpns_service", "requestPermission")
        host.idle()
        assertNull(reply.get())
        val request = shadowOf(host.activity).lastRequestedPermission
        // The request must carry the helper's own notification request code and only
        // POST_NOTIFICATIONS.
        assertEquals(PermissionHelper.NOTIFICATION_CODE, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions)
        answerPermissionDialog(host.activity, true)
        assertEquals(Reply("success", true), host.await(reply))
        // Once granted, a second call answers true at once without opening a dialog.
        assertEquals(Reply("success", true), host.call("vn.com.cyretro.flutter_mpns/mpns_service", "requestPermission"))
    }

    @Test
    fun eachDialogAnswersOnlyItsOwnCall() {
        for (notificationFirst in listOf(true, false)) {
            val calls = listOf("vn.com.cyretro.flutter_mpns/mpns_service" to "requestPermission", "misa_utils" to "isGrantCameraPermission")
            for ((channel, method) in if (notificationFirst) calls else calls.reversed()) {
                val reply = host.send(channel, method)
                host.idle()
                // Each denial must answer only the call just sent; a reply to the other plugin's
                // call would hit Host's answered-twice check.
                answerPermissionDialog(host.activity, false)
                assertEquals(Reply("success", false), host.await(reply))
            }
        }
    }

    @Test
    fun resultsAreSortedIntoGrantedShouldExplainAndDenied() {
        // Only CAMERA gets the rationale flag, so of the two denials only it is sorted as one to
        // explain.
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        val result = PermissionHelper.classifyResults(
            host.activity,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES),
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(listOf(Manifest.permission.CAMERA), result.shouldExplainResults)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), result.deniedPermissionResults)
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), result.grantedPermissionResults)
        assertEquals(false, result.allGranted())
        // allGranted holds when only the last list, the granted one, has entries.
        assertEquals(true, PermissionResult(emptyList(), emptyList(), listOf("a")).allGranted())
    }
}
