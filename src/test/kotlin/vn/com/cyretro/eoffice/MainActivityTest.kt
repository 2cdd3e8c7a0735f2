/*
 * Checks what MainActivity sets up at start and how its splash overlay goes away. Every registered
 * plugin must answer an unknown method with notImplemented, which shows its channel is bound. The
 * overlay stays visible until the splash screen has been handed over, the Flutter UI is displayed
 * and the fade has run; time is advanced with host.idle so the fade can be observed before and
 * after it ends.
 */
package vn.com.cyretro.eoffice

import android.graphics.drawable.ColorDrawable
import android.graphics.Color
import android.media.RingtoneManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.com.cyretro.c.eoffice.R

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()
    private val channel = "vn.com.cyretro/foreground_notifications"
    private fun visibility(id: Int) = host.activity.findViewById<View>(id).visibility

    @Test
    fun startRegistersEveryPluginAndShowsTheOverlay() {
        for (plugin in listOf("ms_downloader", "misa_utils", "ms_pdf_helper", "vn.com.cyretro.flutter_mpns/mpns_service")) {
            // notImplemented, rather than no reply, shows the plugin's handler is registered on
            // that channel.
            assertEquals(plugin, Reply("notImplemented", null), host.call(plugin, "noSuchMethod"))
        }
        assertEquals("success", host.call(channel, "getAlarmUri")?.kind)
        assertEquals(View.VISIBLE, visibility(R.id.container1))
        assertEquals(View.VISIBLE, visibility(R.id.imageView2))
        assertEquals(View.VISIBLE, visibility(R.id.tvCopy))
        // the insets listener ran: it pads container1 and paints it white
        val container = host.activity.findViewById<View>(R.id.container1)
        // The insets listener has painted the container white, so its background is a
        // ColorDrawable.
        assertEquals(Color.WHITE, (container.background as ColorDrawable).color)
    }

    @Test
    fun splashFadesOnceTheUiIsDisplayedAndTheProviderArrives() {
        handOverSplashScreen(host.activity)
        // 900 ms after the hand-over the overlay is still shown.
        host.idle(900)
        assertEquals(View.VISIBLE, visibility(R.id.container1))
        // the hand-over's view has no icon: the fallback image stands in for it
        assertEquals(View.VISIBLE, visibility(R.id.imageView))
        // By 1400 ms in all the fade has finished and the overlay is gone.
        host.idle(500)
        assertEquals(View.GONE, visibility(R.id.container1))
    }

    @Test
    fun uiNoLongerDisplayedHoldsThePendingFade() {
        host.activity.onFlutterUiNoLongerDisplayed()
        handOverSplashScreen(host.activity)
        host.idle(2000)
        // While the UI is not displayed the fade waits, even 2000 ms after the hand-over.
        assertEquals(View.VISIBLE, visibility(R.id.container1))
        // Displaying the UI again releases the held fade, which then finishes within the next 2000
        // ms.
        host.activity.onFlutterUiDisplayed()
        host.idle(2000)
        assertEquals(View.GONE, visibility(R.id.container1))
    }

    @Test
    fun drawableToUri() {
        // A drawable name becomes an android.resource URI of the package, the drawable type and
        // that name.
        assertEquals(
            Reply("success", "android.resource://vn.com.cyretro.c.eoffice/drawable/splash_brand"),
            host.call(channel, "drawableToUri", "splash_brand")
        )
    }

    @Test
    fun getAlarmUri() {
        // The channel answers the system's default alarm URI as a string.
        assertEquals(
            Reply("success", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString()),
            host.call(channel, "getAlarmUri")
        )
    }
}
