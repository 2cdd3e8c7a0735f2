package vn.com.cyretro.eoffice

import android.os.Looper
import androidx.startup.AppInitializer
import androidx.work.impl.WorkManagerImpl
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** A reply from a channel: "success", "error" (value is the code) or "notImplemented". */
data class Reply(val kind: String, val value: Any?)

/** MainActivity launched as the start launches it, and the Dart side of the channels. */
class Host {
    val app = RuntimeEnvironment.getApplication()
    val activity: MainActivity

    init {
        // WorkManager and androidx.startup keep static instances across tests in one sandbox
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        activity = launchMainActivity()
        idle()
    }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Sends the call; the reply is awaited with [await]. A second reply to one call fails the test. */
    fun send(channel: String, method: String, arguments: Any? = null): AtomicReference<Reply> {
        val reply = AtomicReference<Reply>()
        fun answer(value: Reply) {
            if (reply.getAndSet(value) != null) throw AssertionError("$method answered twice, then $value")
        }
        MethodChannel(activity.flutterEngine.dartExecutor.binaryMessenger, channel)
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) = answer(Reply("success", result))
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                    answer(Reply("error", errorCode))
                override fun notImplemented() = answer(Reply("notImplemented", null))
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
}
