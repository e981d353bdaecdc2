/*
 * Records a page over time as frames and turns them into playback windows. record() appends a
 * Frame only when the page id, the object list's identity or the template changed. It marks each
 * object id in seen the first time it appears, so a stroke counts as fresh exactly once.
 * timeline() walks the frames in order and derives each window from the time since the previous
 * frame and the longest fresh stroke's drawMs. Timeline.at() binary-searches those windows.
 * reset() clears seen along with frames, so later strokes count as fresh again.
 */
package com.brararix.solvboard.model

/**
 * A lesson recording: pure data plus timing logic.
 *
 * While active, a page is sampled into [Frame]s. A frame stores object
 * *references*, not copies.
 *
 * Playback uses the writing time recorded in [StrokeObj.drawMs]: each frame
 * gets a time window just long enough to draw the ink it introduced (capped,
 * so long pauses don't stall the lesson).
 */
class Lesson {
    class Frame(
        val t: Long,             // ms since lesson start
        val page: String,        // page id (changes => page flip)
        val template: String,    // background grid of the page
        val objects: List<Obj>,  // committed objects at this moment
        val fresh: List<StrokeObj>, // strokes introduced since the last frame
    )

    val frames = ArrayList<Frame>()
    private val seen = HashSet<String>()  // object ids already in some frame
    /**
     * Absolute time of the first recorded frame; every Frame.t is relative to it.
     */
    private var t0 = 0L
    var active = true
    var noteId = ""

    fun reset() { frames.clear(); seen.clear(); t0 = 0L }

    /** Sample the page. Consecutive frames on the same page are coalesced
     *  when neither objects nor template changed. */
    fun record(p: Page, now: Long) {
        if (!active) return
        val last = frames.lastOrNull()
        // Lists are compared by reference, so a page must get a new list object to register a
        // change; a list edited in place is coalesced away.
        if (last != null && last.page == p.id && last.objects === p.objects
            && last.template == p.template) return
        // The first frame always gets t = 0.
        if (frames.isEmpty()) t0 = now
        // seen.add runs first for every object, so non-strokes and zero-drawMs strokes are also
        // marked seen but never become fresh.
        val fresh = p.objects.filter { seen.add(it.id) && it is StrokeObj && it.drawMs > 0 }
            .map { it as StrokeObj }
        frames.add(Frame(now - t0, p.id, p.template, p.objects, fresh))
    }

    val isEmpty: Boolean get() = frames.all { it.objects.isEmpty() }

    /** Playback windows: begin[i]/end[i] for frame i. [maxGapMs] caps the
     *  blank time before a drawing starts (re-thinking), [maxDrawMs] the
     *  drawing time per window. */
    fun timeline(maxGapMs: Long = 1200, maxDrawMs: Long = 4000): Timeline {
        val fs = frames.toList()
        val b = LongArray(fs.size)
        val e = LongArray(fs.size)
        var prevT = 0L
        var prevEnd = 0L
        for (i in fs.indices) {
            // Drawing time cannot exceed the real time since the previous frame. For example,
            // prevT 1000, t 3000 and drawMs 5000 give drawn 2000 and gap 0; drawMs 500 gives drawn
            // 500 and gap 1500, which is capped to 1200.
            val drawn = (fs[i].fresh.maxOfOrNull { it.drawMs.toLong() } ?: 0L)
                .coerceAtMost(fs[i].t - prevT).coerceAtLeast(0)
            val gap = (fs[i].t - drawn - prevT).coerceIn(0, maxGapMs)
            // The first window starts at 0 whatever its gap.
            b[i] = if (i == 0) 0 else prevEnd + gap
            e[i] = b[i] + drawn.coerceAtMost(maxDrawMs)
            prevT = fs[i].t
            prevEnd = e[i]
        }
        return Timeline(fs, b, e)
    }

    class Timeline(val frames: List<Frame>, val begin: LongArray, val end: LongArray) {
        /**
         * Windows are non-decreasing, so the last end is the total length.
         */
        val durationMs get() = if (end.isEmpty()) 0L else end.last()
        /** Frame index shown at playback time [t] and progress within it
         *  (0 = frame just begun, 1 = fully drawn). Times before the first
         *  window give index -1. */
        fun at(t: Long): Pair<Int, Float> {
            if (frames.isEmpty()) return -1 to 1f
            // last frame whose window has started
            var lo = 0; var hi = frames.size - 1
            // Rounding the midpoint up keeps lo moving when begin[m] <= t, so the loop ends on the
            // last index whose window has begun.
            while (lo < hi) { val m = (lo + hi + 1) / 2; if (begin[m] <= t) lo = m else hi = m - 1 }
            if (begin[lo] > t) return -1 to 1f  // before the first ink
            val span = (end[lo] - begin[lo])
            // A zero-length window, where a frame brought no fresh ink, counts as fully drawn.
            val p = if (span <= 0) 1f else ((t - begin[lo]).toFloat() / span).coerceIn(0f, 1f)
            return lo to p
        }
    }
}
