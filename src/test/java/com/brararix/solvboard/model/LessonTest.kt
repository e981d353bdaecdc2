/*
 * Lesson recording and playback windows: coalescing, the gap cap and the drawing cap.
 */
package com.brararix.solvboard.model

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class LessonTest {
    @Test fun timelineWindowsForTwoFrames() {
        val l = Lesson(); val p = Page()
        l.record(p, 1000)
        l.record(p, 2000)                       // same page, same list: coalesced
        p.add(StrokeObj(0, 4f, Tool.Pen, listOf(Pt(0f, 0f), Pt(.5f, .5f))).apply { drawMs = 6000 })
        l.record(p, 10000)
        assertEquals(2, l.frames.size)
        val tl = l.timeline()
        // 9000 ms later with 6000 ms of ink: the 3000 ms gap is capped to 1200, drawing to 4000.
        assertArrayEquals(longArrayOf(0, 1200), tl.begin)
        assertArrayEquals(longArrayOf(0, 5200), tl.end)
        assertEquals(1 to 0.5f, tl.at(3200))
        assertEquals(0 to 1f, tl.at(600))
    }
}
