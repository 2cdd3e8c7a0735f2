/*
 * Exposes a Flutter method channel named "ms_pdf_helper" that opens PDF bytes with Pdfium, reports
 * each page's size and renders single pages to PNG. createDocument must run first: it stores the
 * opened document under the Dart-supplied ID in a shared map, which loadDocument, getPageImage and
 * closeDocument then look up. One PdfiumCore is created by whichever handler first needs it and is
 * then reused for every document. Rendering and page scans run in coroutines, and most handlers
 * answer missing or mistyped arguments with a null success instead of an error.
 */
package plugin

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.os.ParcelFileDescriptor
import android.util.Size
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.com.cyretro.ms_pdf_helper.pdfium.PdfDocument
import vn.com.cyretro.ms_pdf_helper.pdfium.PdfiumCore
import kotlin.coroutines.CoroutineContext

/**
 * Serves as plugin, channel handler and coroutine scope at once, so each launch inside the
 * handlers picks up the coroutineContext declared below.
 */
class MsPdfHelperPlugin : MethodCallHandler, FlutterPlugin, CoroutineScope {
    private lateinit var channel: MethodChannel
    /**
     * Holds the application context from onAttachedToEngine; it is passed to PdfiumCore when that
     * object is first created.
     */
    private var context: Context? = null
    /**
     * Stays null until the first createDocument, getPageImage or loadDocument creates it, and is
     * shared by all open documents after that.
     */
    private var pdfiumCore: PdfiumCore? = null
    /**
     * Work started with launch runs off the main thread. Replies, errors included, are switched
     * back to Dispatchers.Main because Flutter expects results on the platform thread.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Default
    /**
     * Open documents keyed by the Dart-side "documentID". Every handler after createDocument finds
     * its document here. Synchronized, as handlers use it from the main and background threads.
     */
    private val documents = Collections.synchronizedMap(hashMapOf<String?, PdfDocument>())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the name used on the Dart side, or calls will not arrive
        // here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "ms_pdf_helper")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only unregisters the handler; documents still in the map stay open and the context field
        // is kept.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Dispatches by method name; any other name gets notImplemented, which Dart reports as a
        // MissingPluginException.
        when (call.method) {
            "getPageImage" -> {
                getPageImage(call, result)
            }
            "createDocument" -> {
                createDocument(call, result)
            }
            "closeDocument" -> {
                closeDocument(call, result)
            }
            "loadDocument" -> {
                loadDocument(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Runs on the calling thread, unlike the other handlers, and takes the bare ID string as its
     * argument, not a map. Replies true only when a document was found and removed; an unknown ID
     * or a non-string argument gives false.
     */
    private fun closeDocument(call: MethodCall, result: MethodChannel.Result) {
        try {
            val documentId: String? = call.arguments as? String
            val document = documents[documentId]
            if (document == null) {
                result.success(false)
            } else {
                pdfiumCore?.closeDocument(document)
                documents.remove(documentId)
                result.success(true)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            result.error("Exception", e.toString(), null)
        }
    }

    /**
     * Expects a map with "data" (the raw PDF as a ByteArray) and "documentID" (a String). Replies
     * with one map per page holding documentID, pageIndex, width and height, or with null when an
     * argument is missing or of the wrong type, or when openDocument returns null.
     */
    private fun createDocument(call: MethodCall, result: MethodChannel.Result) {
        try {
            // Argument checks also run inside the coroutine, so each early exit must reply on Main
            // before return@launch; otherwise the Dart future would never complete.
            launch {
                try {
                    val map = (call.arguments as? Map<*, *>) ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@launch
                    }
                    val data = (map["data"] as? ByteArray) ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@launch
                    }
                    val documentId = (map["documentID"] as? String) ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@launch
                    }
                    // Pdfium opens documents from a file descriptor, so the bytes go to a temp file first
                    val file = File.createTempFile(".ms_pdf_helper", ".pdf")
                    val outputStream = FileOutputStream(file)
                    outputStream.write(data)
                    outputStream.close()
                    val fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    // The open descriptor keeps the bytes readable once the temp file is deleted
                    file.delete()
                    // Lazily creates the shared core with the stored context and caches it for
                    // later calls.
                    val core = pdfiumCore ?: PdfiumCore(context).also {
                        pdfiumCore = it
                    }
                    val document = core.openDocument(fileDescriptor)
                    document?.let {
                        // An existing entry under the same ID is replaced and closed.
                        documents.put(documentId, document)?.let { core.closeDocument(it) }
                        val listPage = arrayListOf<Map<String, Any>>()
                        val pageCount = core.getPageCount(document)
                        // A document with three pages yields three maps with pageIndex 0, 1 and 2;
                        // a document with no pages yields an empty list, not null.
                        for (pageIndex in 0 until pageCount) {
                            val pageData = mutableMapOf<String, Any>()
                            core.openPage(document, pageIndex)
                            val size = Size(
                                core.getPageWidth(document, pageIndex),
                                core.getPageHeight(document, pageIndex)
                            )
                            pageData["documentID"] = documentId
                            pageData["pageIndex"] = pageIndex
                            pageData["width"] = size.width
                            pageData["height"] = size.height
                            listPage.add(pageData)
                        }
                        withContext(Dispatchers.Main) {
                            result.success(listPage)
                        }
                    } ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        result.error("Exception", e.toString(), null)
                    }
                }
            }
        } catch (e: Exception) {
            result.error("Exception", e.toString(), null)
        }
    }

    /**
     * Expects a map with "pageIndex" (Int), "documentID" (String) and an optional "scale" (Int,
     * default 1), and replies with the page rendered as PNG bytes. Argument checks and the
     * document lookup run on the calling thread; only the rendering is launched in a coroutine.
     */
    private fun getPageImage(call: MethodCall, result: MethodChannel.Result) {
        try {
            val map = (call.arguments as? Map<*, *>) ?: run {
                result.success(null)
                return
            }
            val pageIndex = (map["pageIndex"] as? Int) ?: run {
                result.success(null)
                return
            }
            val documentId = (map["documentID"] as? String) ?: run {
                result.success(null)
                return
            }
            // A non-integer scale, such as a Dart double arriving as Double, fails the Int cast
            // and silently falls back to 1.
            val scale = map["scale"] as? Int ?: 1
            val document = documents[documentId] ?: run {
                result.success(null)
                return
            }
            val core = pdfiumCore ?: PdfiumCore(context).also {
                pdfiumCore = it
            }
            launch {
                try {
                    core.openPage(document, pageIndex)
                    val size = Size(
                        core.getPageWidth(document, pageIndex),
                        core.getPageHeight(document, pageIndex)
                    )
                    // Uses the device's full display width in pixels from the system resources,
                    // independent of any view size.
                    val screenWidth = Resources.getSystem().displayMetrics.widthPixels
                    // Base render width from the screen and page widths; height keeps the page's aspect ratio
                    val baseWidth = screenWidth.coerceAtLeast(size.width)
                    val pageWidth = baseWidth * scale
                    // Example: a 600x800 page with baseWidth 1080 and scale 2 gives width 2160 and
                    // height 800/600*1080*2 = 2880.
                    val pageHeight =
                        (size.height.toDouble() / size.width.toDouble() * baseWidth.toDouble() * scale)
                    // RGB_565 stores 2 bytes per pixel and has no alpha channel. For the 2160x2880
                    // example that is 2160 * 2880 * 2 = 12,441,600 bytes before compression.
                    val desiredBitmap = Bitmap.createBitmap(
                        pageWidth.toInt(),
                        pageHeight.toInt(),
                        Bitmap.Config.RGB_565
                    )
                    // Filling the bitmap first gives a white background wherever the render leaves
                    // pixels unpainted.
                    desiredBitmap.eraseColor(Color.WHITE)
                    // Renders the whole page into the full bitmap area starting at origin 0,0,
                    // using the same width and height as the bitmap.
                    core.renderPage(
                        document,
                        desiredBitmap,
                        pageIndex,
                        0,
                        0,
                        pageWidth.toInt(),
                        pageHeight.toInt(),
                        true
                    )
                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so the quality value 100 is ignored by Bitmap.compress for
                    // this format.
                    desiredBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    withContext(Dispatchers.Main) {
                        result.success(stream.toByteArray())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        result.error("Exception", e.toString(), null)
                    }
                }
            }
        } catch (e: Exception) {
            result.error("Exception", e.toString(), null)
        }
    }

    /**
     * Rebuilds the page list for a document already created under the given ID, without needing
     * the PDF bytes again. The reply has the same shape as createDocument's, or is null when the
     * arguments are invalid or the ID is unknown.
     */
    private fun loadDocument(call: MethodCall, result: MethodChannel.Result) {
        try {
            launch {
                try {
                    val map = (call.arguments as? Map<*, *>) ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@launch
                    }
                    val documentId = (map["documentID"] as? String) ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                        return@launch
                    }
                    val document = documents[documentId]
                    // An ID that was never created or was already closed falls through to the null
                    // reply below.
                    document?.let { pdfDocument ->
                        val core = pdfiumCore ?: PdfiumCore(context).also {
                            pdfiumCore = it
                        }
                        val list = arrayListOf<Map<String, Any>>()
                        val pageCount = core.getPageCount(pdfDocument)
                        // Same page loop as in createDocument; if the shape of the page maps
                        // changes, both loops must change together so Dart sees the same keys.
                        for (pageIndex in 0 until pageCount) {
                            val pageData = mutableMapOf<String, Any>()
                            core.openPage(pdfDocument, pageIndex)
                            val size = Size(
                                core.getPageWidth(pdfDocument, pageIndex),
                                core.getPageHeight(pdfDocument, pageIndex)
                            )
                            pageData["documentID"] = documentId
                            pageData["pageIndex"] = pageIndex
                            pageData["width"] = size.width
                            pageData["height"] = size.height
                            list.add(pageData)
                        }
                        withContext(Dispatchers.Main) {
                            result.success(list)
                        }
                    } ?: run {
                        withContext(Dispatchers.Main) {
                            result.success(null)
                        }
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        result.error("Exception", e.toString(), null)
                    }
                }
            }
        } catch (e: Exception) {
            result.error("Exception", e.toString(), null)
        }
    }

}
