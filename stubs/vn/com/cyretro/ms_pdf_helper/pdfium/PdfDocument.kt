// Stand-in for the Pdfium binding's PdfDocument: the native library can't run here, so an open
// document is a PDFBox document and the descriptor it was read from.
package vn.com.cyretro.ms_pdf_helper.pdfium

import android.os.ParcelFileDescriptor
import org.apache.pdfbox.pdmodel.PDDocument

class PdfDocument internal constructor(
    internal val pdf: PDDocument,
    internal val fileDescriptor: ParcelFileDescriptor
)
