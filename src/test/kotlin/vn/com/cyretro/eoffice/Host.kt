package vn.com.cyretro.eoffice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.window.SplashScreen
import android.window.SplashScreenView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** A reply from a channel: "success", "error" (value is the code) or "notImplemented". */
data class Reply(val kind: String, val value: Any?)

/**
 * MainActivity launched as the start launches it, with the system's parts that Robolectric lacks,
 * and the Dart side of the channels.
 */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity

    init {
        // WorkManager and androidx.startup keep static instances across tests in one sandbox
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100))
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        ShadowActivity::class.java.getDeclaredField("splashScreen").apply { isAccessible = true }
            .set(shadowOf(controller.get()), SplashScreen.SplashScreenImpl(controller.get()))
        activity = controller.setup().get()
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun handOverSplash() = SplashScreen.SplashScreenManagerGlobal.getInstance()
        .handOverSplashScreenView(activity.activityToken, SplashScreenView.Builder(activity).build())

    /** Sends the call; the reply is awaited with [await]. */
    fun send(channel: String, method: String, arguments: Any? = null): AtomicReference<Reply> {
        val reply = AtomicReference<Reply>()
        MethodChannel(activity.flutterEngine.dartExecutor.binaryMessenger, channel)
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = reply.set(Reply("success", result))
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    reply.set(Reply("error", errorCode))
                override fun notImplemented() = reply.set(Reply("notImplemented", null))
            })
        return reply
    }

    /** Runs the main looper until the reply comes; null when it has not come in timeoutMs. */
    fun await(reply: AtomicReference<Reply>, timeoutMs: Long = 10_000): Reply? {
        val end = System.currentTimeMillis() + timeoutMs
        while (reply.get() == null && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(5)
        }
        return reply.get()
    }

    fun call(channel: String, method: String, arguments: Any? = null, timeoutMs: Long = 10_000) =
        await(send(channel, method, arguments), timeoutMs)

    /** The permission dialog's outcome for all that it asked, delivered as the system does. */
    fun answerPermissions(granted: Boolean): Array<String> {
        val request = shadowOf(activity).lastRequestedPermission
        val permissions = request.requestedPermissions
        if (granted) shadowOf(app).grantPermissions(*permissions)
        val outcome = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { outcome })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
        return permissions
    }
}
