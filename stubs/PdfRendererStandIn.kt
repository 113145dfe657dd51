/*
 * Stand-in for the host's PDF renderer: Robolectric has no PdfRenderer, so these shadows do its work
 * with PDFBox (page count, page size, rendering into the app's Bitmap). Register them with
 * @Config(shadows = [PdfRendererStandIn::class, PdfPageStandIn::class]).
 */
package com.example.myapplication.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

@Implements(PdfRenderer::class)
class PdfRendererStandIn {
    @RealObject lateinit var realObject: PdfRenderer
    lateinit var document: PDDocument
    lateinit var renderer: PDFRenderer

    /** Reads the whole file behind the descriptor; a file that is no PDF throws IOException, as on a device. */
    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
        renderer = PDFRenderer(document)
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        val ctor = PdfRenderer.Page::class.java.getDeclaredConstructor(PdfRenderer::class.java, Int::class.javaPrimitiveType)
        ctor.isAccessible = true
        return ctor.newInstance(realObject, index)
    }

    @Implementation
    fun close() {
        document.close()
    }
}

@Implements(PdfRenderer.Page::class)
class PdfPageStandIn {
    private lateinit var owner: PdfRendererStandIn
    private var index = 0

    @Implementation
    fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    @Implementation
    fun getIndex(): Int = index

    @Implementation
    fun getWidth(): Int = owner.document.getPage(index).mediaBox.width.toInt()

    @Implementation
    fun getHeight(): Int = owner.document.getPage(index).mediaBox.height.toInt()

    /** Renders the page scaled to the bitmap's width and copies its pixels into the bitmap. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val image = owner.renderer.renderImage(index, destination.width / getWidth().toFloat())
        val w = minOf(destination.width, image.width)
        val h = minOf(destination.height, image.height)
        val pixels = IntArray(w * h)
        image.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {}
}
