// Stand-in for the Pdfium binding's PdfiumCore: opens, measures and renders PDF pages with PDFBox
// in place of the native Pdfium library, which can't run here.
package vn.com.cyretro.ms_pdf_helper.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.util.DisplayMetrics
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.FileInputStream

class PdfiumCore(context: Context?) {
    /** Page sizes are given in pixels at this density; PDF sizes are in points, 72 an inch. */
    private val densityDpi = context?.resources?.displayMetrics?.densityDpi ?: DisplayMetrics.DENSITY_DEFAULT

    fun openDocument(fd: ParcelFileDescriptor): PdfDocument? {
        val bytes = FileInputStream(fd.fileDescriptor).readBytes()
        return PdfDocument(Loader.loadPDF(bytes), fd)
    }

    fun getPageCount(document: PdfDocument): Int = document.pdf.numberOfPages

    /** Fails, as Pdfium does, for a page that the document does not have. */
    fun openPage(document: PdfDocument, pageIndex: Int) {
        document.pdf.getPage(pageIndex)
    }

    fun getPageWidth(document: PdfDocument, pageIndex: Int): Int =
        toPixels(document.pdf.getPage(pageIndex).cropBox.width)

    fun getPageHeight(document: PdfDocument, pageIndex: Int): Int =
        toPixels(document.pdf.getPage(pageIndex).cropBox.height)

    private fun toPixels(points: Float): Int = (points * densityDpi / 72).toInt()

    /** Draws the page over the bitmap's pixels, scaled to drawWidth x drawHeight at startX, startY. */
    fun renderPage(
        document: PdfDocument, bitmap: Bitmap, pageIndex: Int,
        startX: Int, startY: Int, drawWidth: Int, drawHeight: Int, annotations: Boolean
    ) {
        val box = document.pdf.getPage(pageIndex).cropBox
        val pixels = IntArray(drawWidth * drawHeight)
        bitmap.getPixels(pixels, 0, drawWidth, startX, startY, drawWidth, drawHeight)
        val image = BufferedImage(drawWidth, drawHeight, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, drawWidth, drawHeight, pixels, 0, drawWidth)
        // the page alone, on a transparent background, then over the bitmap's pixels
        val page = BufferedImage(drawWidth, drawHeight, BufferedImage.TYPE_INT_ARGB)
        val renderer = PDFRenderer(document.pdf)
        if (!annotations) renderer.setAnnotationsFilter { false }
        val graphics = page.createGraphics()
        graphics.background = Color(0, 0, 0, 0)
        renderer.renderPageToGraphics(pageIndex, graphics, drawWidth / box.width, drawHeight / box.height)
        graphics.dispose()
        image.createGraphics().apply { drawImage(page, 0, 0, null) }.dispose()
        image.getRGB(0, 0, drawWidth, drawHeight, pixels, 0, drawWidth)
        bitmap.setPixels(pixels, 0, drawWidth, startX, startY, drawWidth, drawHeight)
    }

    fun closeDocument(document: PdfDocument) {
        document.pdf.close()
        document.fileDescriptor.close()
    }
}
