/*
 * Holds view helpers shared by the package's tests, plus checks of MainActivity's main screen. The
 * checks cover the default controls, a stroke stored in page-relative coordinates and saved,
 * paging, the note list with rename and delete, and a capture intent that adds a picture on a new
 * page. Every activity is built in English and run until idle first, so labels match Strings.t.
 */
package com.brararix.solvboard

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.ui.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Finds the first visible view under v whose text is t. */
fun View.byText(t: String): View? {
    // When the match is a non-clickable label inside a clickable parent, the parent is returned so
    // performClick reaches the button. Otherwise the TextView itself is returned.
    if (this is TextView && text.toString() == t) return (parent as? View)?.takeIf { it.isClickable && !isClickable } ?: this
    // Children are searched depth first in order, and the first match wins.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).byText(t)?.let { return it }
    return null
}

/**
 * Runs the main-looper tasks that are due now; delayed tasks wait until the clock is advanced.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Draws a straight stroke with a finger from (x0, y0) to (x1, y1) in view pixels. */
fun View.stroke(x0: Float, y0: Float, x1: Float, y1: Float) {
    // Every event shares down time t; only the event times grow.
    val t = SystemClock.uptimeMillis()
    fun ev(a: Int, x: Float, y: Float, dt: Long) = MotionEvent.obtain(t, t + dt, a, x, y, 0).also {
        dispatchTouchEvent(it); it.recycle()
    }
    ev(MotionEvent.ACTION_DOWN, x0, y0, 0)
    // Ten moves, each a tenth of the way and 16 ms apart. From (100, 100) to (300, 200), the first
    // move lands at (120, 110).
    for (k in 1..10) ev(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10, k * 16L)
    ev(MotionEvent.ACTION_UP, x1, y1, 200)
    idle()
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A null intent builds the activity without one.
     */
    private fun start(intent: Intent? = null): MainActivity {
        Strings.lang = "en"
        val c = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
        else Robolectric.buildActivity(MainActivity::class.java, intent)
        return c.setup().get().also { idle() }
    }

    @Test fun startsWithBoardAndControls() {
        val a = start()
        assertTrue(a.board.isShown)
        for (k in listOf("pen", "eraser", "undo", "redo", "newpage", "menubtn"))
            assertNotNull(k, a.root.byText(Strings.t(k)))
        // The open note file lives directly in notesDir.
        assertTrue(a.noteFile.parentFile == a.notesDir)
    }

    @Test fun strokeLandsAndIsSavedThenUndone() {
        val a = start()
        val r = a.board.pageRect()
        // pageRect is in view pixels, so this stroke runs 300 px across from 100 px inside the
        // page.
        a.board.stroke(r.left + 100, r.centerY(), r.left + 400, r.centerY() + 50)
        val s = a.board.page.objects.single() as StrokeObj
        // The stored points are relative to the page, in the 0..1 range.
        assertTrue(s.points.all { it.x in 0f..1f && it.y in 0f..1f })
        // Blocks until an empty task on a.io finishes before the file is checked.
        a.io.submit {}.get()
        assertTrue(a.noteFile.length() > 0)
        a.root.byText(Strings.t("undo"))!!.performClick()
        assertTrue(a.board.page.objects.isEmpty())
    }

    @Test fun newPageAndPageChange() {
        val a = start()
        a.root.byText(Strings.t("newpage"))!!.performClick()
        assertEquals(2, a.board.note.board1.size)
        // pageIndex counts from zero, while the label counts from one.
        assertEquals(1, a.board.pageIndex)
        assertNotNull(a.root.byText("2 / 2"))
        a.root.byText(Strings.t("prevpage"))!!.performClick()
        assertEquals(0, a.board.pageIndex)
        assertNotNull(a.root.byText("1 / 2"))
    }

    @Test fun menuListsNotesAndRenamesAndDeletes() {
        val a = start()
        // Copying the open note's bytes gives a second note with content the app can read.
        val other = File(a.notesDir, "Algebra.sbnote").apply { writeBytes(File(a.noteFile.path).readBytes()) }
        a.root.byText(Strings.t("menubtn"))!!.performClick()
        idle()
        val home = ShadowDialog.getLatestDialog()
        val dv = home.window!!.decorView
        assertNotNull(dv.byText("Algebra"))
        assertNotNull(dv.byText(a.noteFile.nameWithoutExtension))
        assertTrue(a.renameNote(other, "Geometry"))
        // The rename moves the file: the new name exists and the old one is gone.
        assertTrue(File(a.notesDir, "Geometry.sbnote").exists() && !other.exists())
        val cur = a.noteFile
        assertTrue(NoteRenamer(a).invoke(cur, "Mine"))
        // Renaming the open note also moves noteFile to the new name.
        assertEquals(File(a.notesDir, "Mine.sbnote"), a.noteFile)
        NoteDeleter(a).invoke(a.noteFile)
        assertFalse(File(a.notesDir, "Mine.sbnote").exists())
        // After the open note is deleted, noteFile is either a file that exists or the Geometry
        // note.
        assertTrue(a.noteFile.exists() || a.noteFile.name == "Geometry.sbnote")
    }

    @Test fun captureIntentAddsPictureOnNewPage() {
        val f = File.createTempFile("cap", ".jpg")
        // Writes a 160x90 JPEG for the "capture" extra.
        f.outputStream().use { Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val a = start(Intent().putExtra("capture", f.absolutePath))
        // The picture goes on a new second page as that page's only object, and its asset is kept
        // in the note.
        assertEquals(2, a.board.note.board1.size)
        val img = a.board.page.objects.single() as ImageObj
        assertTrue(img.asset in a.board.note.assets)
        // The source file is deleted once it has been taken in.
        assertFalse(f.exists())
    }
}
