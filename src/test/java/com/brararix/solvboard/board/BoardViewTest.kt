/*
 * BoardView under touch: ink in page fractions, undo and redo, erasing that splits a stroke,
 * lasso pick and move, a drawn circle snapped to a shape, and a stroke guided by the ruler.
 */
package com.brararix.solvboard.board

import android.view.MotionEvent
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.Tool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class BoardViewTest {
    /**
     * The application context that Robolectric sets up for the test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** A 1600 x 900 board, so the 16:9 page fills it: page x = px / 1600, y = px / 900. */
    private fun board() = BoardView(ctx, object : BoardConfig {
        // At 5 px per mm the 10 mm eraser spans 50 px.
        override val pxPerMm = 5f
        override val eraserMm = 10f
        override val handEraserMm = 30f
    }).apply { layout(0, 0, 1600, 900) }

    /**
     * Takes flat x,y pairs: DOWN at the first pair, MOVE at each later pair 10 ms apart, then UP
     * at the last point. At least one pair is needed.
     */
    private fun BoardView.drag(vararg xy: Float) {
        val n = xy.size / 2
        for (i in 0 until n) {
            val a = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            onTouchEvent(MotionEvent.obtain(0, i * 10L, a, xy[2 * i], xy[2 * i + 1], 0))
        }
        onTouchEvent(MotionEvent.obtain(0, n * 10L, MotionEvent.ACTION_UP, xy[2 * n - 2], xy[2 * n - 1], 0))
    }

    /**
     * From (400, 450) to (1200, 450): page x from 0.25 to 0.75 at y 0.5.
     */
    private fun BoardView.line() = drag(400f, 450f, 800f, 450f, 1200f, 450f)
    private fun BoardView.only() = page.objects.single() as StrokeObj

    @Test fun strokeIsStoredInPageFractionsAndUndoes() {
        val b = board()
        b.line()
        val s = b.only()
        assertEquals(0.25f, s.points.first().x, 1e-4f); assertEquals(0.5f, s.points.first().y, 1e-4f)
        assertEquals(0.75f, s.points.last().x, 1e-4f)
        b.undo(); assertTrue(b.page.isEmpty)
        // Redo must bring back the same object instance, not a copy.
        b.redo(); assertSame(s, b.only())
    }

    @Test fun eraserSplitsStrokeInOneUndoStep() {
        val b = board()
        b.line(); val s = b.only()
        b.tool = Tool.Eraser
        // A vertical eraser pass at x 800 (page 0.5) from y 350 to 550 crosses the line at its
        // middle.
        b.drag(800f, 350f, 800f, 450f, 800f, 550f)
        val parts = b.page.strokes
        assertEquals(2, parts.size)
        // The left part keeps the original id; the right part starts past a gap around x 0.5.
        assertEquals(s.id, parts[0].id)
        assertTrue(parts[0].points.last().x < 0.49f && parts[1].points.first().x > 0.51f)
        // One undo restores the whole original stroke.
        b.undo(); assertSame(s, b.only())
    }

    @Test fun lassoSelectsAndMovesWithOneUndo() {
        val b = board()
        b.line(); val id = b.only().id
        b.tool = Tool.Select
        // The lasso is a rectangle from (300, 300) to (1300, 600), closed near its start, and it
        // encloses the line.
        b.drag(300f, 300f, 1300f, 300f, 1300f, 600f, 300f, 600f, 300f, 310f)
        assertEquals(setOf(id), b.selection)
        // Dragging from a point on the selected line moves it by +100, +50 px. The start x becomes
        // (400 + 100)/1600 = 0.3125 and y becomes 500/900.
        b.drag(800f, 450f, 900f, 500f)
        val moved = b.only()
        assertEquals(id, moved.id)
        assertEquals(0.3125f, moved.points.first().x, 1e-4f); assertEquals(500f / 900f, moved.points.first().y, 1e-4f)
        b.undo()
        assertEquals(0.25f, b.only().points.first().x, 1e-4f)
    }

    @Test fun drawnCircleBecomesCircle() {
        val b = board()
        b.autoShapes = true
        // 49 points on a radius-200 circle around (800, 450), π/24 apart, so the last point meets
        // the first at 2π.
        val xy = (0..48).flatMap { i -> val a = i * Math.PI / 24; listOf(800f + 200f * cos(a).toFloat(), 450f + 200f * sin(a).toFloat()) }
        b.drag(*xy.toFloatArray())
        assertEquals("circle", b.only().shape)
        // A short dash written in the band below the page counts as writing and stays ink.
        val low = board().apply { layout(0, 0, 1600, 1800); autoShapes = true }
        low.drag(*(0..6).flatMap { listOf(800f + it * 10f, 1600f) }.toFloatArray())
        assertEquals(null, low.only().shape)
    }

    @Test fun rulerGuidesStrokeOntoItsEdge() {
        val b = board()
        val ruler = InstrumentLayer(ctx, 5f, 1f) { 30f }.apply { layout(0, 0, 1600, 900) }
        ruler.add(InstrumentLayer.Kind.Ruler)   // 220 mm long, long edges 100 px above and below the centre
        b.instruments = ruler
        // Every touch point goes through ruler.snap before the board uses it.
        b.snapper = { x, y -> ruler.snap(x, y) }
        // The stroke runs about 10 px above y 350, the ruler's upper edge. It snaps to a straight
        // two-point segment on y 350, with its ends at x 400 and 1200, that is 0.25 and 0.75.
        b.drag(400f, 340f, 1000f, 345f, 1200f, 338f)
        val s = b.only()
        assertEquals(2, s.points.size)
        for (p in s.points) assertEquals(350f / 900f, p.y, 1e-4f)
        assertEquals(0.25f, s.points[0].x, 1e-4f); assertEquals(0.75f, s.points[1].x, 1e-4f)
    }
}
