package com.brararix.solvboard

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaProbeTest {
    @Test fun probe() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val src = File.createTempFile("doc", ".pdf")
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(src) }
        a.importPdf()
        val req = shadowOf(a).nextStartedActivityForResult
        val uri = Uri.parse("content://picked/doc.pdf")
        shadowOf(a.contentResolver).registerInputStream(uri, src.inputStream())
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle(); a.io.submit {}.get(); shadowOf(Looper.getMainLooper()).idle()
        println("PROBE toasts=" + ShadowToast.shownToastCount() + " last=" + ShadowToast.getTextOfLatestToast() + " pages=" + a.board.note.board1.size)
        println("PROBE docs=" + PdfInk.docs(a, a.board.note.id).map { it.name + ":" + it.pages.size })
        val tel = File(a.filesDir, "telemetry").walk().filter { it.isFile }.map { it.readText() }.joinToString("\n")
        println("PROBE tel=" + tel.take(3000))
    }
}
