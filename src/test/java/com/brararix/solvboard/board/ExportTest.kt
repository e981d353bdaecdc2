/*
 * Page output: PageRenderer's pixels (background colour, paper picture under the ink, the stroke)
 * and PdfInk's export of board pages over their source PDF.
 */
package com.brararix.solvboard.board

import android.graphics.Bitmap
import android.graphics.Color
import com.brararix.solvboard.PdfInk
import com.brararix.solvboard.model.Background
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.Pt
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.model.addAsset
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportTest {
    private fun line(vararg xy: Float) =
        StrokeObj(Color.BLACK, 60f, Tool.Pen, (xy.indices step 2).map { Pt(xy[it], xy[it + 1]) })

    @Test fun rendererDrawsBackgroundPaperUnderInkAndStroke() {
        // A plain background in the colour #FF336699.
        val n = Note().apply { background = Background.Pure; pure = "#FF336699" }
        // A 4 × 4 all-red PNG, encoded to bytes and stored as a note asset.
        val red = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The paper is listed after the stroke but is still painted first.
        val p = n.board1[0].apply {
            add(line(0.1f, 0.5f, 0.9f, 0.5f))
            // The picture covers the right half of the page: x from 0.5, width 0.5, full height.
            add(ImageObj(n.addAsset(red, "png"), 0.5f, 0f, 0.5f, 1f, true, 0f))
        }
        // On a 320 × 180 render, the line at y 0.5 lies on row 90. Pixel (20, 20) shows
        // background, and (300, 20) shows the red picture.
        val bmp = PageRenderer.render(n, p, 320, 180, whole = false)
        assertEquals(0xFF336699.toInt(), bmp.getPixel(20, 20))
        assertEquals(Color.RED, bmp.getPixel(300, 20))
        assertEquals(Color.BLACK, bmp.getPixel(80, 90))
        // x 0.75 is pixel 240, on top of the picture, so black there shows the ink above the
        // paper.
        assertEquals(Color.BLACK, bmp.getPixel(240, 90))
    }

    @Test fun pdfExportFollowsBoardOrderWithVectorInk() {
        val ctx = RuntimeEnvironment.getApplication()
        // PDFBox for Android must have its resources initialized before it loads or saves files.
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(ctx)
        val src = File(ctx.cacheDir, "src.pdf")
        // The source has two pages, A4 then Letter.
        PDDocument().use { d -> d.addPage(PDPage(PDRectangle.A4)); d.addPage(PDPage(PDRectangle.LETTER)); d.save(src) }
        val a = Page(); val b = Page()
        // The board holds b before a, while the Doc lists source pages in the order a, b. Page a
        // maps to A4 and page b maps to Letter.
        val note = Note().apply { board1.clear(); board1.add(b); board1.add(a) }
        b.add(line(0.2f, 0.2f, 0.5f, 0.4f, 0.8f, 0.3f))
        val doc = PdfInk.Doc(src, "content://x", "src.pdf", listOf(a.id, b.id))
        val out = ByteArrayOutputStream()
        PdfInk.prepare(ctx, note, doc, 0.75f).write(out)
        PDDocument.load(out.toByteArray()).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // The output follows board order, so page 0 is b's Letter page.
            assertEquals(PDRectangle.LETTER.height, pdf.getPage(0).mediaBox.height, 0.01f)
            assertEquals(PDRectangle.A4.height, pdf.getPage(1).mediaBox.height, 0.01f)
            val ink = String(pdf.getPage(0).contents.readBytes())
            // The ink is written as PDF path operators (m moveto, c curveto, S stroke), not as an
            // image.
            assertTrue(ink, ink.contains(" m\n") && ink.contains(" c\n") && ink.contains("\nS\n"))
            // Page a has no ink, so no content stream is added to it.
            assertFalse(pdf.getPage(1).hasContents())
        }
        // A page whose stored note no longer loads keeps its ink when the file is imported again.
        val inked = File(ctx.cacheDir, "inked.pdf")
        PDDocument.load(out.toByteArray()).use { pdf ->
            pdf.getPage(0).cosObject.setItem(COSName.getPDFName("SolvInkData"),
                pdf.document.createCOSStream().apply { createOutputStream().use { it.write(1) } })
            pdf.save(inked)
        }
        // unwrap gives null for this file, and the page must still keep its drawn content.
        assertNull(PdfInk.unwrap(ctx, inked))
        PDDocument.load(inked).use { assertTrue(it.getPage(0).hasContents()) }
    }
}
