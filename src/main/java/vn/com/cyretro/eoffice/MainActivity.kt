package vn.com.cyretro.eoffice

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.ContentResolver
import android.content.Context
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.a1_2
import androidx.core.view.b1_2
import androidx.core.view.w_2
import io.flutter.embedding.android.i_2
import io.flutter.embedding.engine.a_2
import io.flutter.plugins.GeneratedPluginRegistrant
import k7.j_2
import vn.com.cyretro.c.eoffice.R
import w.g_2
import w.o_2

class MainActivity : i_2(), i7.b_2 {

    private var delayElapsed = false
    private var started = false
    private var splashScreenProvider: o_2? = null
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        val splashScreen = g_2.b.a(this)
        a1_2.b(window, true)
        val decor = window.decorView
        a1_2.a(window, decor).apply {
            a(true)
            b(true)
        }
        View.inflate(this, R.layout.main_activity, findViewById(android.R.id.content))
        w_2.W(findViewById(R.id.container1)) { view: View, windowInsetsCompat: b1_2 ->
            applySystemBarInsets(view, windowInsetsCompat)
        }

        splashScreen.c { view ->
            onSplashScreenReady(view)
        }
    }

    private fun onSplashScreenReady(view: o_2){
        // Holding the provider satisfies the second condition checked in fadeOutSplash.
        splashScreenProvider = view
        requestSplashDismiss()
    }


    private fun requestSplashDismiss() {
        // Posting defers the fade to the main thread queue, so callers never run it inline.
        findViewById<FrameLayout>(android.R.id.content)
            .post { this@MainActivity.fadeOutSplash() }
    }

    private fun fadeOutSplash() {
        // Callers arrive from several places, so each re-checks: proceed only once started and
        // either the delay elapsed or the provider arrived.
        if (!started || (!(
                    delayElapsed ||
                            splashScreenProvider != null))
        ) return
        val content: View? = try {
            splashScreenProvider?.b()
        } catch (_: Exception) {
            null
        }
        val gif: View? = try {
            // If reading this view throws, the fallback image view is shown and faded instead.
            splashScreenProvider?.a()
        } catch (_: Exception) {
            findViewById<View>(R.id.imageView).apply {
                visibility = View.VISIBLE
            }
        }
        val container = findViewById<ConstraintLayout>(R.id.container1)

        val imageView = findViewById<View>(R.id.imageView2)
        val tvCopy = findViewById<View>(R.id.tvCopy)
        // Clears the content background so the container shows through during the fade.
        content?.background?.alpha = 0
        container.alpha = 1f
        val anim = ValueAnimator.ofFloat(1f, 0f)

        // Alpha goes 1 to 0 in 200 ms, with the start held 1000 ms, so the splash is gone about
        // 1.2 s after this call.
        anim.duration = 200
        anim.interpolator = AccelerateInterpolator()
        anim.addUpdateListener { valueAnimator ->
            applyAlpha(
                gif,
                tvCopy,
                imageView,
                valueAnimator
            )
        }
        anim.addListener(SplashHideListener(this, container))

        container.postDelayed(AnimatorStarter(anim), 1000)
    }

    private fun getResourceUri(context: Context, resourceId: Int): String {
        val resources = context.resources
        return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(resourceId) + '/'.toString() +
                resources.getResourceTypeName(resourceId) + '/'.toString() +
                resources.getResourceEntryName(resourceId))
    }

    private fun applySystemBarInsets(v: View, windowInsetsCompat: b1_2): b1_2 {
        val insets = windowInsetsCompat.f(b1_2.m_2.c())
        v.setPadding(insets.a, insets.b, insets.c, insets.d)
        v.setBackgroundColor(Color.WHITE)
        return windowInsetsCompat.m(insets)
    }


    private fun handleMethodCall(call: k7.i_2, result: j_2.d_2) {
        if (call.a == "drawableToUri") {
            result.a(
                getResourceUri(
                    applicationContext,
                    resources.getIdentifier(call.b as String, "drawable", packageName)
                )
            )
        }
        if (call.a == "getAlarmUri") {
            result.a(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString())
        }
    }

    override fun c() {
        // While started is false, any posted fade returns early.
        started = false
    }

    override fun f() {
        // Set before posting so the queued fade passes its started check.
        started = true
        requestSplashDismiss()

        // API 31 and 32 only: after 2 s, dismiss proceeds without the provider unless the
        // container is already gone.
        if (Build.VERSION.SDK_INT == 31 || Build.VERSION.SDK_INT == 32){
            val layout = findViewById<ConstraintLayout>(R.id.container1)
            Handler(Looper.getMainLooper()).postDelayed({
                if (layout.visibility != View.GONE) {
                    delayElapsed = true
                    requestSplashDismiss()
                }
            }, 2000)
        }

    }


    override fun h(flutterEngine: a_2) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        j_2(
            flutterEngine.j().l(),
            "vn.com.cyretro/foreground_notifications"
        )
            .e { call, result -> handleMethodCall(call, result) }
    }

    internal class SplashHideListener(
        private val activity: MainActivity,
        private val layout: ConstraintLayout
    ) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {
            // Hiding the container also stops the API 31/32 fallback from firing later.
            activity.splashScreenProvider?.c()
            layout.visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

    }

    private fun applyAlpha(
        lottieView: View?,
        content: View,
        imageView: View,
        valueAnimator: ValueAnimator
    ) {
        // Safe cast because the animator was built with ofFloat.
        val value = valueAnimator.animatedValue as Float
        lottieView?.alpha = value
        content.alpha = value
        imageView.alpha = value
    }

    internal class AnimatorStarter(private val animator: ValueAnimator) :
        Runnable {
        override fun run() {
            animator.start()
        }
    }

    private companion object

}
