/*
 * Arabic handwriting recognizer (HTR) for whole lines of ink. lines is the app's own logic: it
 * splits a page's freehand strokes into text lines, top to bottom, and works as it is. The line
 * reader is a STAND-IN: the real one renders the strokes to a grey line image, runs a CTC line
 * model on it for logits, decodes them with CtcDecoder and corrects the dotted letters with Dots.
 * That model's weights ship with nothing in this project and no registry serves them, so here
 * available is false and read throws; SmartInk then shows its "arabicmissing" message and
 * PageReader skips Arabic OCR.
 */
package com.brararix.solvboard.ai

import com.brararix.solvboard.model.StrokeObj
import kotlin.math.max

class ArabicRecognizer {

    /** False: the line model is not present (see the top of this file). */
    val available: Boolean = false

    /** Reads one line of strokes; multi asks for several rendered variants voted together. */
    @Suppress("UNUSED_PARAMETER")
    fun read(strokes: List<StrokeObj>, aspect: Float, multi: Boolean): ArabicReading =
        throw IllegalStateException("Arabic line model missing")

    /**
     * Groups strokes into text lines, top to bottom; each group keeps the strokes in the order
     * given (their drawing order). Strokes much smaller than the median stroke (dots, hamzas,
     * vowel marks) never start a line: they join the line nearest to them. A stroke joins a line
     * when its vertical centre lies within 0.6 of that line's median stroke height from the
     * line's median centre. With split, a line is also cut where a horizontal gap (x scaled by
     * aspect) wider than three of its stroke heights separates its strokes, pieces left to right.
     * Strokes without points are left out.
     */
    fun lines(strokes: List<StrokeObj>, aspect: Float, split: Boolean): List<List<StrokeObj>> {
        val ink = strokes.filter { it.points.isNotEmpty() }
        if (ink.isEmpty()) return emptyList()
        val box = ink.associateWith { it.bounds() }
        fun cy(s: StrokeObj) = box[s]!![1] + box[s]!![3] / 2
        fun size(s: StrokeObj) = max(box[s]!![2] * aspect, box[s]!![3])
        // The median stroke is never a mark, so at least one line is always started.
        val median = ink.map { size(it) }.sorted()[ink.size / 2]
        val (marks, bodies) = ink.partition { size(it) < median * 0.35f }

        class Line {
            val members = ArrayList<StrokeObj>()
            fun height() = members.map { box[it]!![3] }.sorted()[members.size / 2].coerceAtLeast(1e-4f)
            fun centre() = members.map { cy(it) }.sorted()[members.size / 2]
            fun top() = members.minOf { box[it]!![1] }
            fun bottom() = members.maxOf { box[it]!![1] + box[it]!![3] }
        }
        val lines = ArrayList<Line>()
        for (s in bodies.sortedBy { cy(it) }) {
            val last = lines.lastOrNull()
            if (last != null && cy(s) - last.centre() < last.height() * 0.6f) last.members.add(s)
            else lines.add(Line().also { it.members.add(s) })
        }
        // A mark goes to the line whose vertical span is nearest to its centre.
        for (m in marks) {
            val y = cy(m)
            lines.minByOrNull { l -> max(max(l.top() - y, y - l.bottom()), 0f) }!!.members.add(m)
        }

        val order = ink.withIndex().associate { it.value to it.index }
        val out = ArrayList<List<StrokeObj>>()
        for (l in lines.sortedBy { it.top() }) {
            val pieces = ArrayList<ArrayList<StrokeObj>>()
            if (!split) pieces.add(ArrayList(l.members))
            else {
                val gap = l.height() * 3f
                var right = -Float.MAX_VALUE
                for (s in l.members.sortedBy { box[it]!![0] }) {
                    val b = box[s]!!
                    if (pieces.isEmpty() || (b[0] - right) * aspect > gap) pieces.add(ArrayList())
                    pieces.last().add(s)
                    right = max(right, b[0] + b[2])
                }
            }
            for (p in pieces) out.add(p.sortedBy { order[it] })
        }
        return out
    }
}
