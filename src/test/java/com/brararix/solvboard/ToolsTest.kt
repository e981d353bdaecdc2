/*
 * Drives MainActivity under Robolectric through its toolbar, menus and dialogs, and checks that
 * each tool's effect reaches the board, the prefs or the views. Every test starts with start(),
 * which sets Strings.lang to "en" so that labels built with Strings.t match the text the helpers
 * search for. Buttons are found by their visible text and clicked through tap. Dialog content is
 * always read from top(), the newest dialog's decor view. Timed tools move the paused main looper
 * forward with pass instead of waiting in real time.
 */
package com.brararix.solvboard

import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Background
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.ui.CalculatorPanel
import com.brararix.solvboard.ui.CurtainView
import com.brararix.solvboard.ui.SpotlightView
import com.brararix.solvboard.ui.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private fun start(): MainActivity {
        Strings.lang = "en"
        // setup() takes the activity through create, start and resume before the test touches any
        // view.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Each call takes the most recently shown dialog, so after a dialog opens a second one the
     * helpers act on the newer one.
     */
    private fun top(): View = ShadowDialog.getLatestDialog().window!!.decorView
    /**
     * idleFor moves the main looper's clock forward s seconds and runs every task due in that
     * span, so a one-minute countdown costs no real time.
     */
    private fun pass(s: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s))
    /**
     * The !! makes a missing label fail the test at once with a NullPointerException.
     */
    private fun View.tap(t: String) { byText(t)!!.performClick(); idle() }
    private fun View.tapKey(k: String) = tap(Strings.t(k))
    /**
     * Opens the tools dialog from the root view, then taps entry k inside that dialog; menu below
     * does the same through the menu button.
     */
    private fun MainActivity.tool(k: String) { root.tapKey("tools"); top().tapKey(k) }
    private fun MainActivity.menu(k: String) { root.tapKey("menubtn"); top().tapKey(k) }
    /**
     * Depth-first walk in pre-order: the view itself, then each child's subtree in child order, so
     * first, last and indexes follow the layout order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /**
     * Index 0 is therefore the first EditText met in that walk.
     */
    private fun View.edits() = all().filterIsInstance<EditText>()
    /** The choice button labelled b in the settings row titled title. */
    private fun View.choice(title: String, b: String) = ((byText(title)!!.parent as ViewGroup).getChildAt(1) as ViewGroup).byText(b)!!

    @Test fun penColourAndWidthReachStrokeAndPrefs() {
        val a = start()
        a.root.tapKey("pen")
        // The last width preview in layout order is taken; the test expects it to give a width of
        // 18f.
        top().all().last { it.background is PenWidthPreview }.performClick()
        a.root.tapKey("pen")
        // The colour swatch is found through the colour held by its PenColorClick listener, not
        // through any text.
        top().all().first { (shadowOf(it).onClickListener as? PenColorClick)?.color == 0xFF40C4FF.toInt() }.performClick()
        val r = a.board.pageRect()
        // Coordinates are view pixels inside the page rectangle: a horizontal stroke 300 px long
        // across the page's middle height.
        a.board.stroke(r.left + 100, r.centerY(), r.left + 400, r.centerY())
        val s = a.board.page.objects.single() as StrokeObj
        assertEquals(0xFF40C4FF.toInt() to 18f, s.color to s.width)
        // The chosen colour and width must also be stored as pen 0 in the prefs.
        assertEquals(s.color to s.width, a.prefs.pen(0))
        // The recent colours string must begin with the colour just used, written as #AARRGGBB.
        assertTrue(a.prefs.recentColors.startsWith("#FF40C4FF"))
    }

    @Test fun timerCountsDownToZero() {
        val a = start()
        a.tool("timer")
        // Four taps on the minus button must leave timerMinutes at 1.
        repeat(4) { top().tap("−") }
        assertEquals(1, a.timerMinutes)
        // The label is fetched before starting so the same TextView can be watched while it
        // counts.
        val shown = top().byText("01:00") as TextView
        top().tapKey("start")
        // While the timer runs, the start button is no longer shown.
        assertNull(top().byText(Strings.t("start")))
        pass(30)
        // Either 00:30 or 00:31 is accepted, which leaves one second of slack for where the first
        // tick falls.
        assertTrue(shown.text.toString(), shown.text.toString() in listOf("00:30", "00:31"))
        // The second wait brings the total to 61 s, past the full minute, so the display must
        // reach 00:00 and the start button must return.
        pass(31)
        assertEquals("00:00", shown.text.toString())
        assertTrue(top().byText(Strings.t("start")) != null)
    }

    @Test fun pickerDrawsEveryNameOnce() {
        val a = start()
        a.tool("picker")
        val names = listOf("Ann", "Bob", "Cem", "Dia", "Eli")
        top().edits()[0].setText(names.joinToString("\n"))
        // Each pick waits 3 s of looper time and then reads the newest entry of a.picked. Five
        // draws over five names must cover the whole set, so no name can repeat.
        val drawn = names.map { top().tapKey("pick"); pass(3); a.picked.last() }
        assertEquals(names.toSet(), drawn.toSet())
    }

    @Test fun numbersStayWithinOneToN() {
        val a = start()
        a.tool("picker")
        top().edits()[1].setText("6")
        // Six draws with the limit set to 6 must produce every value from 1 to 6 once.
        val drawn = (1..6).map { top().tapKey("numbers"); pass(3); a.picked.last() }
        assertEquals((1..6).map { it.toString() }.toSet(), drawn.toSet())
    }

    @Test fun calculatorEvaluatesKeys() {
        val a = start()
        a.tool("calculator")
        for (k in listOf("7", "×", "6", "=")) a.root.tap(k)
        assertTrue(a.root.byText("42") != null)
        // Dragged by its handle far up and right, the panel stops at the top edge with 30 mm left in view.
        val panel = a.root.all().single { it is CalculatorPanel }
        val handle = (panel as ViewGroup).getChildAt(0)
        // A DOWN event at the handle's origin, then a MOVE to a point far right and far above
        // anything on screen.
        for ((act, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, 0f, 0f), Triple(MotionEvent.ACTION_MOVE, 1e5f, -1e5f)))
            handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0))
        assertEquals(0f, panel.y)
        assertEquals((a.root.width - a.ui.mm(30f)).toFloat(), panel.x)
    }

    @Test fun overlaysAndInstrumentOpenAndClose() {
        val a = start()
        fun touch(v: View, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        a.tool("curtain")
        val c = a.root.all().single { it is CurtainView }
        touch(c, a.ui.pxPerMm * 17.5f, a.ui.pxPerMm * 17.5f)
        a.tool("spotlight")
        val s = a.root.all().single { it is SpotlightView }
        s.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(s.width, s.height, android.graphics.Bitmap.Config.ARGB_8888)))
        // The point (cx − r, cy − r) lies on the diagonal at distance min(w, h)/4.5 from the
        // centre (w/2, h/2.3). For a 1600 × 900 view that is 200 px, so r ≈ 141.4. A touch there
        // must close the spotlight.
        val r = minOf(s.width, s.height) / 4.5f * 0.7071f
        touch(s, s.width / 2f - r, s.height / 2.3f - r)
        // Both overlays must be gone after one touch each.
        assertTrue(a.root.all().none { it is CurtainView || it is SpotlightView })
        a.tool("ruler")
        // The ruler makes instruments.any true, and hideinstr clears it again.
        assertTrue(a.instruments.any)
        a.tool("hideinstr")
        assertFalse(a.instruments.any)
    }

    @Test fun instrumentsStayWhenSettingsRecreate() {
        val a = start()
        a.tool("compass")
        a.menu("settings")
        // Changing the UI size to 150% recreates the activity. The new instance, read from
        // MainActivity.current, must differ from a and still hold the compass.
        top().choice(Strings.t("uisize"), "150%").performClick()
        idle()
        val again = MainActivity.current!!.get()!!
        assertTrue(again !== a && again.instruments.any)
    }

    @Test fun periodicTableLandsAsPicture() {
        val a = start()
        a.root.tapKey("insertmenu")
        top().tapKey("periodic")
        val img = a.board.page.objects.single() as ImageObj
        // The periodic table becomes the page's only object, an ImageObj whose asset has the
        // extension png.
        assertEquals("png", a.board.note.assets[img.asset]!!.ext)
    }

    /**
     * Native graphics mode makes Robolectric paint real pixels, so getPixel returns the colours
     * that were drawn.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun backgroundAndTemplateChangeRendering() {
        val a = start()
        a.menu("background")
        top().tapKey("bgwhite")
        assertEquals(Background.Whiteboard, a.prefs.background)
        val plain = PageRenderer.render(a.board.note, a.board.page, 160, 90, false)
        // A 160 × 90 render with the whiteboard background must show RGB(250, 250, 247) at its
        // centre.
        assertEquals(Color.rgb(250, 250, 247), plain.getPixel(80, 45))
        a.menu("template")
        top().tapKey("tgrid")
        val grid = PageRenderer.render(a.board.note, a.board.page, 160, 90, false)
        // The grid template must change at least one pixel along the middle row compared with the
        // plain render.
        assertTrue((0 until 160).any { grid.getPixel(it, 45) != plain.getPixel(it, 45) })
    }

    @Test fun textIsInsertedAndEdited() {
        val a = start()
        a.root.tapKey("insertmenu")
        top().tapKey("text")
        top().edits()[0].setText("Hello")
        top().tapKey("ok")
        // After OK the new text box is the selected object, and the edittext button then acts on
        // it.
        assertEquals("Hello", (a.board.selectedObjects().single() as TextObj).text)
        a.root.tapKey("edittext")
        top().edits()[0].setText("Bye")
        top().tapKey("ok")
        assertEquals("Bye", (a.board.page.objects.single() as TextObj).text)
    }

    @Test fun selectionIsDuplicatedAndDeleted() {
        val a = start()
        a.board.addObject(TextObj("x", 0.1f, 0.1f))
        a.root.tapKey("duplicate")
        assertEquals(2, a.board.page.objects.size)
        a.root.tapKey("delete")
        assertEquals(1, a.board.page.objects.size)
        // Once the copy is deleted, the delete button is no longer shown.
        assertNull(a.root.byText(Strings.t("delete")))
    }

    @Test fun settingsChoiceIsStoredAndApplied() {
        val a = start()
        a.menu("settings")
        top().choice(Strings.t("autoshapes"), Strings.t("on")).performClick()
        // One tap must update both the stored pref and the board's live flag.
        assertTrue(a.prefs.autoShapes && a.board.autoShapes)
    }

    @Test fun aboutShowsTheVersion() {
        start().menu("about")
        // The dialog must show the localized word for version followed by 1.0.
        assertTrue(top().byText("${Strings.t("version")} 1.0") != null)
    }

    @Test fun touchTestStarts() {
        val a = start()
        a.menu("settings")
        top().tapKey("inputtest")
        // nextStartedActivity returns the intent the activity started, and its target must be
        // InputTestActivity.
        assertEquals(InputTestActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun reportIsQueued() {
        val a = start()
        a.menu("report")
        top().tapKey("rep_idea")
        top().edits()[0].setText("more colours")
        top().tapKey("send")
        val end = System.currentTimeMillis() + 20_000
        // The loop waits in real time, not looper time, for up to 20 s. It sleeps 50 ms and idles
        // between checks until the latest toast reads repqueued.
        while (ShadowToast.getTextOfLatestToast() != Strings.t("repqueued") && System.currentTimeMillis() < end) { Thread.sleep(50); idle() }
        assertEquals(Strings.t("repqueued"), ShadowToast.getTextOfLatestToast())
    }
}
