/*
 * Renders PDF documents through the PDF helper channel and checks page sizes, the page image and
 * the document lifecycle. PDFBox builds a two-page document in memory; createDocument stores it
 * under a documentID and answers each page's pixel size, loadDocument answers the same for a
 * stored ID, getPageImage answers PNG bytes of one page, and closeDocument removes the ID. Missing
 * arguments and unknown IDs are answered with a null success, while data that does not parse, or a
 * page index past the end, answers an error with the code Exception.
 */
package plugin

import android.graphics.BitmapFactory
import android.graphics.Color
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.com.cyretro.eoffice.Host
import vn.com.cyretro.eoffice.Reply
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MsPdfHelperPluginTest {
    private val host = Host()
    private fun call(method: String, arguments: Any?) = host.call("ms_pdf_helper", method, arguments)

    /** Two pages, 200 x 300 and 400 x 100 points, the second with a black square at its lower left. */
    private fun pdf(): ByteArray = PDDocument().use { document ->
        document.addPage(PDPage(PDRectangle(200f, 300f)))
        val page = PDPage(PDRectangle(400f, 100f))
        document.addPage(page)
        // A 50 by 50 point square at the page origin, which is the lower left in PDF coordinates.
        PDPageContentStream(document, page).use { it.addRect(0f, 0f, 50f, 50f); it.fill() }
        ByteArrayOutputStream().also { document.save(it) }.toByteArray()
    }

    // 160 dpi: a point is 160 / 72 pixels
    private val pages = listOf(
        mapOf("documentID" to "a", "pageIndex" to 0, "width" to 444, "height" to 666),
        mapOf("documentID" to "a", "pageIndex" to 1, "width" to 888, "height" to 222)
    )

    @Test
    fun createDocument() = assertEquals(Reply("success", pages), call("createDocument", mapOf("data" to pdf(), "documentID" to "a")))

    @Test
    fun loadDocument() {
        call("createDocument", mapOf("data" to pdf(), "documentID" to "a"))
        assertEquals(Reply("success", pages), call("loadDocument", mapOf("documentID" to "a")))
    }

    @Test
    fun getPageImageDrawsThePageOnWhite() {
        call("createDocument", mapOf("data" to pdf(), "documentID" to "a"))
        // With scale 1 the image has the sizes answered above: the 400 by 100 point page becomes
        // 888 by 222 pixels.
        val png = call("getPageImage", mapOf("documentID" to "a", "pageIndex" to 1, "scale" to 1))!!.value as ByteArray
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(888, image.width)
        assertEquals(222, image.height)
        assertEquals(Color.WHITE, image.getPixel(400, 50))
        // The square is about 111 pixels wide, so in the bitmap, whose rows run from the top, it
        // fills rows 111 to 222 at the left; (20, 200) lies inside it while (400, 50) lies on the
        // white background.
        assertEquals(Color.BLACK, image.getPixel(20, 200))
    }

    @Test
    fun closeDocument() {
        call("createDocument", mapOf("data" to pdf(), "documentID" to "a"))
        assertEquals(Reply("success", true), call("closeDocument", "a"))
        // Closing an ID that is no longer stored answers false, and loading it afterwards answers
        // null.
        assertEquals(Reply("success", false), call("closeDocument", "a"))
        assertEquals(Reply("success", null), call("loadDocument", mapOf("documentID" to "a")))
    }

    @Test
    fun aDocumentThatDoesNotOpenOrAPageItLacksIsAnError() {
        assertEquals(Reply("error", "Exception"), call("createDocument", mapOf("data" to "no pdf".toByteArray(), "documentID" to "a")))
        call("createDocument", mapOf("data" to pdf(), "documentID" to "a"))
        // Page index 2 is past the two pages, which answers an error rather than null.
        assertEquals(Reply("error", "Exception"), call("getPageImage", mapOf("documentID" to "a", "pageIndex" to 2)))
    }

    @Test
    fun missingArgumentsAndUnknownDocumentsAreAnsweredNull() {
        val nothing = Reply("success", null)
        assertEquals(nothing, call("createDocument", mapOf("documentID" to "a")))
        assertEquals(nothing, call("createDocument", mapOf("data" to pdf())))
        assertEquals(nothing, call("loadDocument", null))
        assertEquals(nothing, call("getPageImage", mapOf("documentID" to "a", "pageIndex" to 0)))
        assertEquals(nothing, call("getPageImage", mapOf("documentID" to "a")))
    }
}
