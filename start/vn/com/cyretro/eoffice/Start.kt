// The start (README): launches MainActivity under Robolectric, the Flutter host played by the
// stand-in in stubs/, plays the system's parts that Robolectric lacks, and answers lines read from
// standard input. Host glue, not a test: Surefire's name patterns leave StartSession alone.
package vn.com.cyretro.eoffice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import android.window.SplashScreen
import android.window.SplashScreenView
import androidx.startup.InitializationProvider
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlin.system.exitProcess

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartSession::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric leaves a non-daemon main thread behind
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Launches MainActivity with the parts of the system that Robolectric lacks: a validated network
 * and a battery that is not low, so that constrained work runs; an ANDROID_ID, 64 random bits in
 * 16 hex digits, as Android makes one; the app's InitializationProvider,
 * created at start, so that WorkManager initialises; the platform's splash screen in place of
 * Robolectric's, which drops the exit-animation listener.
 */
fun launchMainActivity(): MainActivity {
    val app = RuntimeEnvironment.getApplication()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    @Suppress("DEPRECATION")
    app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 100))
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "%016x".format(Random.nextLong()))
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    ShadowActivity::class.java.getDeclaredField("splashScreen").apply { isAccessible = true }
        .set(shadowOf(controller.get()), SplashScreen.SplashScreenImpl(controller.get()))
    return controller.setup().get()
}

/** Android 12+: the splash screen is handed to the exit-animation listener at the first frame. */
fun handOverSplashScreen(activity: MainActivity) = SplashScreen.SplashScreenManagerGlobal.getInstance()
    .handOverSplashScreenView(activity.activityToken, SplashScreenView.Builder(activity).build())

/**
 * Answers the last permission dialog for all that it asked, as the system does: this also ends the
 * request that the activity has open. Gives the permissions.
 */
fun answerPermissionDialog(activity: Activity, granted: Boolean): Array<String> {
    val request = shadowOf(activity).lastRequestedPermission
    val permissions = request.requestedPermissions
    if (granted) shadowOf(activity.application).grantPermissions(*permissions)
    val outcome = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(permissions.size) { outcome })
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
    return permissions
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartSession {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private var clock = System.nanoTime()
    private val replies = LinkedBlockingQueue<String>()
    private var waiting = 0
    private var replyFiles = 0
    private var answered: ShadowActivity.PermissionsRequest? = null

    /** Runs the main looper up to now: the app's clock follows the real one. */
    private fun pump() {
        val now = System.nanoTime()
        looper.idleFor(Duration.ofNanos(now - clock))
        clock = now
    }

    @Test
    fun run() {
        val activity = launchMainActivity()
        pump()
        handOverSplashScreen(activity)
        println("started ${activity.javaClass.name}")

        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("\u0000")
        }
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        while (true) {
            pump()
            val line = lines.poll(10, java.util.concurrent.TimeUnit.MILLISECONDS)?.trim() ?: continue
            if (line == "\u0000") break
            val words = line.split(" ", limit = 3)
            when (words[0]) {
                "" -> continue
                "grant", "deny" -> {
                    val request = shadowOf(activity).lastRequestedPermission
                    if (request == null || request === answered) {
                        println("no permission dialog")
                        continue
                    }
                    val permissions = answerPermissionDialog(activity, words[0] == "grant")
                    answered = request
                    println("${words[0]} ${permissions.joinToString(" ")}")
                    await(activity)
                }
                "screen" -> {
                    val decor = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                    decor.draw(Canvas(bitmap))
                    val file = File(words.getOrElse(1) { "screen.png" })
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("screen ${file.absolutePath} ${bitmap.width}x${bitmap.height}")
                }
                else -> {
                    if (words.size < 2) {
                        println("usage: <channel> <method> [JSON arguments] | grant | deny | screen <file.png>")
                        continue
                    }
                    val arguments = try {
                        words.getOrNull(2)?.let { fromJson(JSONTokener(it).nextValue()) }
                    } catch (e: Exception) {
                        println("bad arguments: ${e.message}")
                        continue
                    }
                    waiting++
                    MethodChannel(messenger, words[0]).invokeMethod(words[1], arguments, object : MethodChannel.Result {
                        override fun success(result: Any?) { replies.put("success ${toJson(result)}") }
                        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                            replies.put("error $errorCode $errorMessage")
                        }
                        override fun notImplemented() { replies.put("notImplemented") }
                    })
                    await(activity)
                }
            }
        }
    }

    /** Prints the replies as they come, until none is awaited, a permission dialog opens or time runs out. */
    private fun await(activity: MainActivity) {
        val deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos()
        while (waiting > 0) {
            val reply = replies.poll()
            if (reply != null) {
                println(reply)
                waiting--
            } else if (shadowOf(activity).lastRequestedPermission.let { it != null && it !== answered }) {
                println("permission dialog: ${shadowOf(activity).lastRequestedPermission.requestedPermissions.joinToString(" ")}")
                return
            } else if (System.nanoTime() > deadline) {
                println("no reply")
                waiting--
                return
            } else {
                Thread.sleep(10)
                pump()
            }
        }
    }

    /** JSON to channel values; the string "@<path>" stands for the bytes of that file. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is String -> if (value.startsWith("@")) File(value.substring(1)).readBytes() else value
        JSONObject.NULL -> null
        else -> value
    }

    private fun toJson(value: Any?): String = when (value) {
        is ByteArray -> {
            val png = value.size > 4 && value[1] == 'P'.code.toByte() && value[2] == 'N'.code.toByte()
            val file = File("reply-${++replyFiles}" + if (png) ".png" else ".bin")
            file.writeBytes(value)
            quote("${file.absolutePath} (${value.size} bytes)")
        }
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { quote(it.key.toString()) + ":" + toJson(it.value) }
        is List<*> -> value.joinToString(",", "[", "]") { toJson(it) }
        is String -> quote(value)
        else -> value.toString()
    }

    private fun quote(text: String) = JSONObject.quote(text).replace("\\/", "/")
}
