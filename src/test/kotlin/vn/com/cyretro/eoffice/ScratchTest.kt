package vn.com.cyretro.eoffice

import android.os.Looper
import android.view.View
import android.window.SplashScreen
import android.window.SplashScreenView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.com.cyretro.c.eoffice.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test
    fun splash() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        org.robolectric.shadows.ShadowActivity::class.java.getDeclaredField("splashScreen").apply { isAccessible = true }
            .set(shadowOf(controller.get()), SplashScreen.SplashScreenImpl(controller.get()))
        val activity = controller.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val f = MainActivity::class.java.getDeclaredField("started").apply { isAccessible = true }
        println("started=" + f.get(activity))
        val g = SplashScreen.SplashScreenManagerGlobal.getInstance()
        println("contains=" + g.containsExitListener(activity.activityToken) + " token=" + activity.activityToken + " base=" + activity.baseContext.activityToken + " impl=" + activity.splashScreen)
        g.handOverSplashScreenView(activity.activityToken, SplashScreenView.Builder(activity).build())
        val p = MainActivity::class.java.getDeclaredField("splashScreenProvider").apply { isAccessible = true }
        println("provider=" + p.get(activity))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
 println("icon=" + activity.findViewById<View>(R.id.imageView).visibility)
        println("vis=" + activity.findViewById<View>(R.id.container1).visibility)
    }
}
