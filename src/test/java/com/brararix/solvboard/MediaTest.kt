/*
 * The [media] jobs driven through MainActivity: export through the create-document picker, the
 * page picture, a file that does not open, the PDF copy, lesson replay, read page, the
 * handwriting pen and the phones' entries.
 */
package com.brararix.solvboard

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.ui.ReplayView
import com.brararix.solvboard.ui.Strings
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Same as the package-level idle: runs due main-looper tasks.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): MainActivity {
        Strings.lang = "en"
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Unlike byText, this returns the TextView itself, never its parent.
     */
    private fun label(v: View, t: String): TextView? {
        if (v is TextView && v.text.toString() == t) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) label(v.getChildAt(i), t)?.let { return it }
        return null
    }

    /** Clicks the clickable view that holds the label t. */
    private fun click(v: View, t: String) {
        var c: View = label(v, t) ?: throw AssertionError("no $t")
        // Climbs to the nearest clickable ancestor. If there is none, the cast fails once the
        // parent is no longer a View.
        while (!c.isClickable) c = c.parent as View
        c.performClick()
        idle()
    }

    /**
     * The most recently shown dialog in the app, such as the menu or a prompt opened from it.
     */
    private fun dialog(): View = ShadowDialog.getLatestDialog().window!!.decorView

    private fun menu(a: MainActivity, key: String) {
        click(a.root, Strings.t("menubtn"))
        click(dialog(), Strings.t(key))
    }

    /** Answers the system picker the screen started with a content address that reads or writes f. */
    private fun pick(a: MainActivity, f: File, action: String) {
        // The request must be the screen's next start-for-result, and its action must match.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        val uri = Uri.parse("content://picked/${f.name}")
        // A create request gets a stream that writes f; an open request gets one that reads f.
        if (action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(a.contentResolver).registerOutputStream(uri, f.outputStream())
        else shadowOf(a.contentResolver).registerInputStream(uri, f.inputStream())
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Handling the result can queue work on io that then posts back, so there is idle, then a
        // wait on io, then idle again.
        idle(); a.io.submit {}.get(); idle()
    }

    /**
     * DOWN, MOVE, MOVE, UP, 50 ms apart. Each step moves 60 px right and 40 px down from
     * (left+100, top+100+dy), so it ends at (left+280, top+220+dy). dy moves the whole stroke up
     * or down.
     */
    private fun stroke(a: MainActivity, dy: Float = 0f) {
        val r = a.board.pageRect()
        val t = SystemClock.uptimeMillis()
        for ((k, act) in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).withIndex())
            MotionEvent.obtain(t, t + k * 50L, act, r.left + 100 + k * 60, r.top + 100 + k * 40 + dy, 0).also {
                a.board.dispatchTouchEvent(it); it.recycle()
            }
        idle()
    }

    @Test fun exportToWritesTheKindThroughThePicker() {
        val a = start()
        File(a.cacheDir, "lesson.mp4").writeBytes(byteArrayOf(1, 2, 3, 4))
        // exportTo copies the named cache file, so the picked file must end with the same four
        // bytes.
        a.exportTo("video/mp4", "lesson.mp4", "video")
        val out = tmp.newFile("out.mp4")
        pick(a, out, Intent.ACTION_CREATE_DOCUMENT)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), out.readBytes())
        assertEquals(Strings.t("saved"), ShadowToast.getTextOfLatestToast())
    }

    @Test fun pagePictureIsThePageSize() {
        val a = start()
        menu(a, "exportpng")
        val out = tmp.newFile("page.png")
        pick(a, out, Intent.ACTION_CREATE_DOCUMENT)
        val png = BitmapFactory.decodeByteArray(out.readBytes(), 0, out.length().toInt())
        // The picture is 1920x1080 whatever the screen size.
        assertEquals(1920 to 1080, png.width to png.height)
    }

    @Test fun aFileThatDoesNotLoadIsDropped() {
        val a = start()
        val bad = tmp.newFile("junk.sbnote").apply { writeText("not a note") }
        menu(a, "openfile")
        pick(a, bad, Intent.ACTION_OPEN_DOCUMENT)
        assertEquals(Strings.t("openfailed"), ShadowToast.getTextOfLatestToast())
        // A file that fails to load is not copied into notesDir.
        assertFalse(File(a.notesDir, "junk.sbnote").exists())
    }

    @Test fun pdfCopyOfTwoPages() {
        val a = start()
        menu(a, "savepdf")
        // With no PDF remembered for the note, the entry only reports pdfnone.
        assertEquals(Strings.t("pdfnone"), ShadowToast.getTextOfLatestToast())
        a.board.newPage()
        stroke(a)
        val src = tmp.newFile("doc.pdf")
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage()) }; d.save(src) }
        // After newPage the note has two pages, and their ids are tied to the two-page source, so
        // the copy keeps two pages.
        PdfInk.remember(a, a.board.note.id, src, Uri.fromFile(src).toString(), "doc.pdf", a.board.note.board1.map { it.id })
        menu(a, "savepdf")
        click(dialog(), Strings.t("pdfcopy"))
        val out = tmp.newFile("copy.pdf")
        pick(a, out, Intent.ACTION_CREATE_DOCUMENT)
        PDDocument.load(out).use { assertEquals(2, it.numberOfPages) }
    }

    @Test fun replayPlaysToItsEndAndTheVideoStops() {
        val a = start()
        stroke(a)
        menu(a, "replay")
        // The replay view is added as the root's last child.
        val rv = a.root.getChildAt(a.root.childCount - 1) as ReplayView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // After 2 s the Play label is back, which shows that playback has ended.
        assertNotNull(label(rv, Strings.t("play")))
        // No Robolectric shadow gives MediaCodec input images: the video ends in its failure.
        click(rv, Strings.t("savevideo"))
        assertEquals(Strings.t("videofailed"), ShadowToast.getTextOfLatestToast())
        click(rv, Strings.t("close"))
        // Close detaches the view from the root.
        assertNull(rv.parent)
    }

    @Test fun readPageFindsTypedTextAndInsertsIt() {
        val a = start()
        a.board.addObject(TextObj("Hello class", .1f, .1f))
        menu(a, "readpage")
        a.io.submit {}.get(); idle()
        click(dialog(), Strings.t("insert"))
        // Two matches: the typed box and the copy inserted from the read.
        assertEquals(2, a.board.page.objects.count { it is TextObj && it.text == "Hello class" })
    }

    @Test fun handwritingPenDownloadsItsModelAndReadsNothing() {
        val a = start()
        a.prefs.smartLang = "en"
        click(a.root, Strings.t("smart"))
        // Two rounds of io work and idle let the pen download its model and switch on.
        repeat(2) { a.io.submit {}.get(); idle() }
        assertTrue(a.smartOn)
        stroke(a)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        a.io.submit {}.get(); idle()
        assertEquals(Strings.t("nothingread"), ShadowToast.getTextOfLatestToast())
        // Nothing was read, so only the stroke remains on the page.
        assertEquals(1, a.board.page.objects.size)
        // While one line is read, a line written far below, then one far above, are read apart.
        val sizes = ArrayList<String>()
        val toast = a.smartInk!!.onResult
        // Records the count after "strokes=" in each result and still passes the result to the
        // earlier handler.
        a.smartInk!!.onResult = { st, msg -> sizes += msg.substringAfter("strokes=").substringBefore(' '); toast?.invoke(st, msg) }
        val gate = java.util.concurrent.CountDownLatch(1)
        // Holding io makes the later strokes arrive while the first read is still waiting.
        a.io.execute { gate.await() }
        stroke(a)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        stroke(a, 250f); stroke(a, -250f)
        gate.countDown()
        repeat(4) { a.io.submit {}.get(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        // Three reads of one stroke each: the first line, then the lines at +250 px and −250 px.
        assertEquals(listOf("1", "1", "1"), sizes)
    }

    @Test fun phonesEntriesStopAtNoNetwork() {
        val a = start()
        menu(a, "sharephonesshort")
        // The Wi-Fi name question: its request row, then the answer through request code 61.
        (label(dialog(), Strings.t("wifinamewhy"))!!.parent as ViewGroup).getChildAt(1).performClick()
        shadowOf(a.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is passed straight to the activity with request code 61.
        a.onRequestPermissionsResult(61, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertNotNull(label(dialog(), Strings.t("nonetwork")))
        menu(a, "newvote")
        assertNotNull(label(dialog(), Strings.t("startvote")))
        menu(a, "attendance")
        click(dialog(), Strings.t("startatt"))
        // Starting attendance also ends at the no-network notice.
        assertNotNull(label(dialog(), Strings.t("nonetwork")))
        menu(a, "adminsettings")
        assertNotNull(label(dialog(), Strings.t("adminsettings")))
    }
}
