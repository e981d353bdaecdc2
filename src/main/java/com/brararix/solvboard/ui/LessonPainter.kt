/*
 * Paints one moment of a lesson timeline onto a canvas, inside rectangle r of a black view.
 * Everything that stays fixed for the current frame is rendered once into an off-screen bitmap.
 * Each call then copies that bitmap and draws the frame's fresh strokes over it, each cut to the
 * current progress. The cache key covers frame index, completion and view size, so a redraw during
 * one frame's progress only repeats the cheap partial strokes.
 */
package com.brararix.solvboard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Lesson
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Page
import kotlin.math.ceil

/**
 * Draws the lesson for lesson time [tMs]: background + completed strokes once via a
 * cached bitmap (redrawn only when the frame, its completion or the size changes), then
 * the frame's fresh strokes on top with their points cut to the current progress.
 */
class LessonPainter(private val note: Note, val tl: Lesson.Timeline) {
    /**
     * Cached render of the background plus settled strokes, sized to the view; rebuilt when
     * baseKey changes and freed by release.
     */
    private var base: Bitmap? = null
    private var baseKey = ""

    fun draw(c: Canvas, w: Int, h: Int, r: RectF, tMs: Long) {
        val (frameIdx, progress) = tl.at(tMs)
        // Progress enters only as complete-or-not, so the bitmap is rebuilt when a frame finishes
        // and its fresh strokes move into it.
        val key = "$frameIdx:${progress >= 1f}:$w:$h"
        if (base == null || key != baseKey) {
            // The bitmap is reallocated only when the size changes; otherwise it is cleared and
            // repainted in place.
            if (base == null || base!!.width != w || base!!.height != h) {
                base?.recycle()
                base = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }
            val bc = Canvas(base!!)
            bc.drawColor(Color.BLACK)
            val f = tl.frames.getOrNull(frameIdx)
            val page = Page(f?.page ?: "", f?.template ?: "blank")
            if (f != null) {
                // Fresh strokes are matched by identity, not equality, so only the exact objects
                // listed as fresh are left out while they are being animated.
                page.setNoCheckpoint(if (progress >= 1f) f.objects
                                     else f.objects.filter { o -> f.fresh.none { it === o } })
            }
            // Clipped to r so page content stays inside the letterboxed area and the black border
            // remains.
            bc.save(); bc.clipRect(r)
            PageRenderer.drawBackground(bc, note, page, r)
            PageRenderer.drawContent(bc, note, page, r)
            bc.restore()
            baseKey = key
        }
        c.drawBitmap(base!!, 0f, 0f, null)
        val f = tl.frames.getOrNull(frameIdx) ?: return
        if (progress < 1f) {
            c.save(); c.clipRect(r)
            for (o in f.fresh) {
                // At least one point is always drawn; for example 10 points at progress 0.25 gives
                // ceil(2.5) = 3 points.
                val n = maxOf(1, ceil(o.points.size.toDouble() * progress).toInt())
                PageRenderer.drawStroke(c, o.copyWith(o.points.take(n)), r)
            }
            c.restore()
        }
    }

    /**
     * After release the next draw allocates a fresh bitmap, because base is null.
     */
    fun release() { base?.recycle(); base = null }

    companion object {
        /** Letterbox content of the given aspect into a [viewW]×[viewH] view, keeping aspect. */
        fun fit(viewW: Int, viewH: Int, contentAspect: Float): RectF {
            val maxW = viewW.toFloat(); val maxH = viewH.toFloat()
            val w: Float
            val h: Float
            // Height-bound case: a 1000 × 500 view with aspect 1.5 needs 666.7 px of height at
            // full width, so w = 750, h = 500, and the rect is (125, 0, 875, 500).
            if (maxW / contentAspect > maxH) {
                w = contentAspect * maxH; h = maxH
            } else {
                w = maxW; h = maxW / contentAspect
            }
            return RectF((maxW - w) / 2f, (maxH - h) / 2f, (maxW + w) / 2f, (maxH + h) / 2f)
        }
    }
}
