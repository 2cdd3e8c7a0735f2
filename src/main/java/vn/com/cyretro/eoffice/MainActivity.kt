/*
 * Hosts the Flutter UI behind a native splash overlay and answers two platform-channel calls.
 * onCreate installs the system splash, inflates the overlay container above the content and pads
 * it by the system-bar insets. Dismissal is requested both when the splash exit listener hands
 * over its provider and when Flutter first draws. fadeOutSplash proceeds only once Flutter is
 * displayed and either a provider or, on API 31–32, a 2 s timeout is present. It then waits 1 s,
 * fades the icon, text and image over 200 ms, and finally removes the splash view and hides the
 * container.
 */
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
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener
import io.flutter.plugin.common.MethodCall
import io.flutter.plugins.GeneratedPluginRegistrant
import io.flutter.plugin.common.MethodChannel
import vn.com.cyretro.c.eoffice.R

class MainActivity : FlutterActivity(), FlutterUiDisplayListener {

    /**
     * Set only by the API 31–32 timeout; it lets the fade proceed without a splash provider.
     */
    private var delayElapsed = false
    /**
     * True while Flutter has rendered a frame; fadeOutSplash does nothing until it is set.
     */
    private var started = false
    private var splashScreenProvider: SplashScreenViewProvider? = null
    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        val splashScreen = installSplashScreen()
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            setAppearanceLightStatusBars(true)
            setAppearanceLightNavigationBars(true)
        }
        // The overlay layout is appended after the existing content, so it draws above it.
        View.inflate(this, R.layout.main_activity, findViewById(android.R.id.content))
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.container1)) { view: View, windowInsetsCompat: WindowInsetsCompat ->
            applySystemBarInsets(view, windowInsetsCompat)
        }

        splashScreen.setOnExitAnimationListener { provider ->
            onSplashScreenReady(provider)
        }
    }

    private fun onSplashScreenReady(provider: SplashScreenViewProvider){
        splashScreenProvider = provider
        requestSplashDismiss()
    }


    private fun requestSplashDismiss() {
        findViewById<FrameLayout>(android.R.id.content)
            .post { fadeOutSplash() }
    }

    private fun fadeOutSplash() {
        // Example: Flutter is displayed but there is no provider yet and no timeout, so this
        // returns and waits for the next request.
        if (!started || (!(
                    delayElapsed ||
                            splashScreenProvider != null))
        ) return
        // If reading the splash view throws, content stays null and its background is left alone.
        val content: View? = try {
            splashScreenProvider?.view
        } catch (_: Exception) {
            null
        }
        // A failing icon lookup falls back to the overlay's own image, made visible so that it can
        // fade instead.
        val iconView: View? = try {
            splashScreenProvider?.iconView
        } catch (_: Exception) {
            findViewById<View>(R.id.imageView).apply {
                visibility = View.VISIBLE
            }
        }
        val container = findViewById<ConstraintLayout>(R.id.container1)

        val imageView = findViewById<View>(R.id.imageView2)
        val tvCopy = findViewById<View>(R.id.tvCopy)
        content?.background?.alpha = 0
        container.alpha = 1f
        val anim = ValueAnimator.ofFloat(1f, 0f)

        anim.duration = 200
        anim.interpolator = AccelerateInterpolator()
        anim.addUpdateListener { valueAnimator ->
            applyAlpha(
                iconView,
                tvCopy,
                imageView,
                valueAnimator
            )
        }
        anim.addListener(SplashHideListener(this, container))

        // The animation starts one second later; with its 200 ms run, the overlay is gone about
        // 1.2 s after this point.
        container.postDelayed(AnimatorStarter(anim), 1000)
    }

    private fun getResourceUri(context: Context, resourceId: Int): String {
        val resources = context.resources
        return (ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(resourceId) + "/" +
                resources.getResourceTypeName(resourceId) + "/" +
                resources.getResourceEntryName(resourceId))
    }

    private fun applySystemBarInsets(v: View, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        val insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
        v.setBackgroundColor(Color.WHITE)
        // Returns the insets minus the bars just applied as padding, so children do not pad again.
        return windowInsetsCompat.inset(insets)
    }


    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "drawableToUri") {
            result.success(
                getResourceUri(
                    applicationContext,
                    resources.getIdentifier(call.arguments as String, "drawable", packageName)
                )
            )
        }
        if (call.method == "getAlarmUri") {
            result.success(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString())
        }
    }

    override fun onFlutterUiNoLongerDisplayed() {
        started = false
    }

    override fun onFlutterUiDisplayed() {
        started = true
        requestSplashDismiss()

        // On API 31 and 32, a 2 s fallback allows dismissal even if no provider arrives; it skips
        // the request once the container is GONE.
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


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // Plugins are registered first; the channel handler then forwards each call to
        // handleMethodCall.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "vn.com.cyretro/foreground_notifications"
        )
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
    }

    internal class SplashHideListener(
        private val activity: MainActivity,
        private val layout: ConstraintLayout
    ) :
        Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
        }

        /**
         * Removes the system splash view, if any, and hides the overlay, which also stops the API
         * 31–32 fallback from requesting again.
         */
        override fun onAnimationEnd(animation: Animator) {
            activity.splashScreenProvider?.remove()
            layout.visibility = View.GONE
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationRepeat(animation: Animator) {
        }

    }

    private fun applyAlpha(
        iconView: View?,
        tvCopy: View,
        imageView: View,
        valueAnimator: ValueAnimator
    ) {
        // Runs from 1 to 0 with acceleration; for example, halfway through the 200 ms it is 0.75,
        // because AccelerateInterpolator squares the fraction.
        val value = valueAnimator.animatedValue as Float
        iconView?.alpha = value
        tvCopy.alpha = value
        imageView.alpha = value
    }

    internal class AnimatorStarter(private val animator: ValueAnimator) :
        Runnable {
        override fun run() {
            animator.start()
        }
    }

}
