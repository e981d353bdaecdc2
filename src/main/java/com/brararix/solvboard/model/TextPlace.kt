/*
 * Picks a position and font size for new text from the ink's box, the body box and existing lines,
 * all in a 0..1-wide space where measure gives text width and height for a size. It first snaps
 * onto a nearby line's row and moves beside the line on overlap. Failing that, it centers on the
 * body and may borrow a close line's size.
 */
package com.brararix.solvboard.model

import kotlin.math.abs
import kotlin.math.max

object TextPlace {
    class Placed(val x: Float, val y: Float, val size: Float)
    class Line(val x: Float, val y: Float, val w: Float, val h: Float, val size: Float, val rtl: Boolean)

    fun place(
        ink: FloatArray, body: FloatArray, size0: Float, rtl: Boolean, aspect: Float,
        lines: List<Line>, measure: (Float) -> Pair<Float, Float>, pad: Float,
        fixed: Boolean = false, top: Float = 0f, bottom: Float = 1f,
    ): Placed {
        var size = size0
        val inkCy = body[1] + body[3] / 2f
        // 1. Snap to the closest line whose row holds the ink and adopt its size. Unless fixed,
        // only lines within 0.6f–1.7f× of size0 qualify; when fixed, size0 is kept.
        val line = lines
            .filter { fixed || size0 / it.size in 0.6f..1.7f }
            .filter { abs(inkCy - (it.y + it.h / 2f)) <= it.h * 0.5f }
            .map { it to max(ink[0] - (it.x + it.w), max(it.x - (ink[0] + ink[2]), 0f)) * aspect }
            .filter { it.second <= it.first.h * 1.5f }
            .minByOrNull { it.second }?.first
        /**
         * The horizontal gap is 0 when the ink overlaps the line's span, otherwise the distance
         * times aspect; e.g. a line with h=0.05 accepts gaps up to 0.075.
         */
        if (line != null) {
            val s = if (fixed) size0 else line.size
            val (tw, th) = measure(s)
            var nx = placeAt(measure, rtl, ink, s)
            // If the text would overlap the line, move it beside the line on the side nearer the ink.
            if (nx < line.x + line.w && nx + tw > line.x) {
                // E.g. s=54 at aspect 1 gives 0.015.
                val gap = 0.3f * s / 1080f / aspect
                val lm = line.x + if (line.rtl) pad else 0f
                val rm = line.x + line.w - if (line.rtl) 0f else pad
                nx = if (ink[0] + ink[2] / 2f < line.x + line.w / 2f)
                    lm - gap - tw + if (rtl) 0f else pad
                else rm + gap - if (rtl) pad else 0f
            }
            // If the snapped text would leave 0..1 horizontally, this falls through to step 2.
            if (nx >= 0f && nx + tw <= 1f) return Placed(nx, (line.y + (line.h - th) / 2f).coerceIn(top, max(top, bottom - th)), s)
        }
        // 2. Unless fixed, adopt the size of a nearby line within 0.75f–1.33f× of size0.
        if (!fixed) {
            val fam = lines
                .filter { abs(inkCy - (it.y + it.h / 2f)) <= it.h * 3f }
                .map { it.size }
                .filter { size0 / it in 0.75f..1.33f }
                .minByOrNull { abs(it - size0) }
            if (fam != null) size = fam
        }
        val (tw, th) = measure(size)
        /**
         * Text wider than the area starts at 0.
         */
        val nx = placeAt(measure, rtl, ink, size).coerceIn(0f, max(0f, 1f - tw))
        /**
         * max keeps the clamp range valid when the text is taller than top..bottom, pinning it at
         * top.
         */
        val ny = (body[1] + (body[3] - th) / 2f).coerceIn(top, max(top, bottom - th))
        return Placed(nx, ny, size)
    }

    // RTL text ends at the ink's right edge, LTR text begins at its left edge.
    private fun placeAt(measure: (Float) -> Pair<Float, Float>, rtl: Boolean, ink: FloatArray, s: Float) =
        (if (rtl) ink[0] + ink[2] - measure(s).first else ink[0])
}
