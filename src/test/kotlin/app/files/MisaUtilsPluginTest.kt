/*
 * Drives the utilities plugin through its method channel from a launched MainActivity and checks
 * each reply and the intents it starts. Each test builds a fresh Host, which launches the activity
 * and idles the main looper, so calls pass through the real channel and codec. Robolectric shadows
 * play the settings store, installed packages, granted permissions and started activities. Calls
 * that wait on a dialog or another activity are sent with host.send, the looper is idled, the
 * outside event is played, and only then is the reply awaited. Calls that answer at once use call,
 * which sends and awaits in one step.
 */
package app.files

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.com.cyretro.eoffice.Host
import vn.com.cyretro.eoffice.answerPermissionDialog
import vn.com.cyretro.eoffice.Reply
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MisaUtilsPluginTest {
    /**
     * A new Host per test instance gives every test its own activity and engine, so no reply or
     * started intent carries over between tests.
     */
    private val host = Host()
    private val app = host.app
    /**
     * Sends and waits up to the default timeout; a null return means no reply came at all, which
     * the assertions then show as a mismatch.
     */
    private fun call(method: String, arguments: Any? = null) = host.call("misa_utils", method, arguments)

    /**
     * Creates the parent directories first, so a path such as Download/b.pdf works under a fresh
     * storage root; the few bytes only make the file exist and look like a PDF.
     */
    private fun file(dir: File?, name: String) = File(dir, name).apply { parentFile!!.mkdirs(); writeText("%PDF") }

    @Test
    fun getDeviceId() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals(Reply("success", "a1b2"), call("getDeviceID"))
    }

    @Test
    fun getDeviceIdWithoutOneIsUnavailable() {
        // With no ANDROID_ID stored, the plugin answers an error whose code is UNAVAILABLE rather
        // than a null success.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, null)
        assertEquals(Reply("error", "UNAVAILABLE"), call("getDeviceID"))
    }

    @Test
    fun getDeviceName() = assertEquals(Reply("success", Build.MODEL), call("getDeviceName"))

    @Test
    fun getDownloadFolderPath() = assertEquals(
        Reply("success", app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.path), call("getDownloadFolderPath"))

    @Test
    fun openUrl() {
        assertEquals(Reply("success", true), call("openUrl", "https://example.com/a"))
        // URL and settings intents are started from the activity, so they are read from the
        // activity's shadow and not the application's.
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/a", intent.dataString)
    }

    @Test
    fun openAppSetting() {
        assertEquals(Reply("success", true), call("openAppSetting"))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
    }

    @Test
    fun shareJoinsTextAndLinkWithABlankLine() {
        assertEquals(Reply("success", true), call("share", mapOf("title" to "T", "text" to "Hi", "linkUrl" to "see more")))
        // The share is read from the application's shadow: the started intent wraps the
        // ACTION_SEND intent under EXTRA_INTENT, and the getter used for it is deprecated.
        @Suppress("DEPRECATION")
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, shared.action)
        assertEquals("T", shared.getStringExtra(Intent.EXTRA_SUBJECT))
        // Text "Hi" and linkUrl "see more" are joined with two newlines, giving "Hi\n\nsee more".
        assertEquals("Hi\n\nsee more", shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareWithoutTitleIsAnError() {
        assertEquals(Reply("error", "FlutterShare: Title cannot be null or empty"), call("share", mapOf("title" to "", "text" to "Hi")))
        // An empty title fails before anything is started, so the application records no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun openFileOpensTheAppsOwnFile() {
        val pdf = file(app.getExternalFilesDir(null), "a.pdf")
        assertEquals(Reply("success", OpenResult.Done.toValue()), call("openFile", pdf.path))
        val intent = shadowOf(host.activity).nextStartedActivity
        assertEquals("application/pdf", intent.type)
        // A file in the app's own external files directory is handed out as a content URI whose
        // authority starts with the package name, with the MIME type taken from the .pdf
        // extension.
        assertTrue(intent.dataString!!.startsWith("content://${app.packageName}.provider.misa_utils/"))
    }

    @Test
    fun fileOpenerOutcomes() {
        val activity = host.activity
        // A path that does not exist is reported before any intent is built.
        assertEquals(OpenResult.FileNotAvailable, FileOpener(app, activity, "/nowhere/a.pdf").open())
        // Android 13 and later no longer grant READ_EXTERNAL_STORAGE
        val public = file(Environment.getExternalStorageDirectory(), "Download/b.pdf").path
        assertEquals(OpenResult.Done, FileOpener(app, activity, public).open())
        // From here Robolectric makes startActivity fail when no activity resolves the intent;
        // before this line every start succeeds, which is why the public file gave Done.
        shadowOf(app).checkActivities(true)
        val cached = file(app.externalCacheDir, "d.pdf").path
        // No app handles the cached PDF once activities are checked, so the failure to start comes
        // back as NoAppToOpen.
        assertEquals(OpenResult.NoAppToOpen, FileOpener(app, activity, cached).open())
    }

    @Test
    fun getAvailableBiometricsAddsTheSensors() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_FACE, true)
        // The two levels come first and the sensors are appended in the order fingerprint, then
        // face, each only because its system feature is set.
        assertEquals(Reply("success", listOf("weak", "strong", "fingerprint", "face")), call("getAvailableBiometrics"))
    }

    private fun installESignApp() {
        val name = "vn.com.cyretro.esignrm"
        // Installs the package with a version name and an activity answering MAIN with the
        // LAUNCHER category, so both the installed check and the launch find it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = "5.10"
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
        val launcher = ComponentName(name, "$name.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test
    fun isInstalledESignApp() {
        assertEquals(Reply("success", false), call("isInstalledESignApp"))
        installESignApp()
        assertEquals(Reply("success", true), call("isInstalledESignApp"))
    }

    @Test
    fun openESignAppIsAnsweredOnItsReturn() {
        installESignApp()
        // Sent without awaiting, because the plugin answers only when the launched activity
        // returns a result.
        val reply = host.send("misa_utils", "openESignApp")
        host.idle()
        val started = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(ESignLauncher.LAUNCH_REQUEST_CODE, started.requestCode)
        assertEquals("vn.com.cyretro.esignrm", started.intent.action)
        // The launch must not carry FLAG_ACTIVITY_NEW_TASK: Android delivers a cancelled result at
        // once for a result request started in a new task, so the reply would not wait for the
        // app.
        assertEquals(0, started.intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // No reply yet while the app is in front.
        assertNull(reply.get())
        // Even a cancelled result answers true: the reply only says the app was opened.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(Reply("success", true), host.await(reply))
    }

    @Test
    fun openESignAppWithoutItOpensTheStore() {
        // Without the package installed the reply is false and a market details URI for it is
        // started instead.
        assertEquals(Reply("success", false), call("openESignApp"))
        assertEquals("market://details?id=vn.com.cyretro.esignrm", shadowOf(host.activity).nextStartedActivity.dataString)
    }

    @Test
    fun isGrantCameraPermissionAsksThenAnswers() {
        val reply = host.send("misa_utils", "isGrantCameraPermission")
        host.idle()
        assertNull(reply.get())
        // The permission request goes out with its own request code, and the call stays unanswered
        // until the dialog is played.
        assertEquals(202208021, shadowOf(host.activity).lastRequestedPermission.requestCode)
        answerPermissionDialog(host.activity, true)
        assertEquals(Reply("success", true), host.await(reply))
    }

    @Test
    fun isGrantPhotoLibraryPermission() {
        val reply = host.send("misa_utils", "isGrantPhotoLibraryPermission")
        host.idle()
        assertEquals(202208022, shadowOf(host.activity).lastRequestedPermission.requestCode)
        answerPermissionDialog(host.activity, false)
        assertEquals(Reply("success", false), host.await(reply))
        // Once READ_MEDIA_IMAGES is already held the call answers true straight away, without
        // another dialog, so call does not have to play one.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(Reply("success", true), call("isGrantPhotoLibraryPermission"))
    }

    @Test
    fun resultsAreAllGrantedOnlyWithNoDenialOfEitherKind() {
        val activity = host.activity
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES)
        assertTrue(PermissionHelper.parseResults(activity, permissions, intArrayOf(granted, granted)).isAllGranted)
        assertFalse(PermissionHelper.parseResults(activity, permissions, intArrayOf(granted, denied)).isAllGranted)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        // A denial counts against isAllGranted whether or not the rationale should be shown; here
        // CAMERA is denied with the rationale flag set.
        assertFalse(PermissionHelper.parseResults(activity, permissions, intArrayOf(denied, granted)).isAllGranted)
    }
}
