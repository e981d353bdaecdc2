/*
 * Draws a movable, resizable circular hole in a dark overlay and turns touches into close, move or
 * resize gestures. onDraw places the circle on first draw and paints the dimmed area, rim and two
 * edge knobs from cx, cy and r. onTouchEvent picks a mode on ACTION_DOWN, changes those fields on
 * each move and calls invalidate so the next draw follows.
 */
package com.brararix.solvboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

/**
 * Spotlight overlay: a transparent circular spotlight that darkens everything else. Dragging on
 * the darkened area moves it; touches inside the circle are not consumed. Two small controllers on
 * its edge: a blue ⤡ at the lower right to grow/shrink it, and a dark ✕ at the upper left to close it.
 */
class SpotlightView(ctx: Context, private val pxPerMm: Float, private val onClose: () -> Unit) : View(ctx) {

    /**
     * A zero radius means the circle is not yet placed; the first onDraw fills all three fields
     * from the view size, e.g. 1080×1920 gives centre (540, 834.8) and radius 240.
     */
    private var cx = -1f; private var cy = 0f; private var r = 0f
    private val dark = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(216, 0, 0, 0) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val sizeKnob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(37, 99, 235) }
    private val closeKnob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(31, 41, 55) }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val path = Path()

    /**
     * Knob radius of 7 mm; the touch targets are 1.5 to 1.6 times this.
     */
    private val knob get() = pxPerMm * 7f
    private var mode = 0   // 0 none, 1 move, 2 resize
    private var gx = 0f; private var gy = 0f

    /**
     * 0.7071 is cos 45°, which puts each knob on the rim, diagonally out from the centre.
     */
    private fun sizeAt() = floatArrayOf(cx + r * 0.7071f, cy + r * 0.7071f)      // bottom-right
    private fun closeAt() = floatArrayOf(cx - r * 0.7071f, cy - r * 0.7071f)     // top-left

    override fun onDraw(c: Canvas) {
        if (r == 0f) { cx = width / 2f; cy = height / 2.3f; r = minOf(width, height) / 4.5f }
        // Even-odd filling leaves the circle inside the full rectangle unpainted, so the content
        // beneath stays visible.
        path.reset(); path.fillType = Path.FillType.EVEN_ODD
        path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        path.addCircle(cx, cy, r, Path.Direction.CW)
        c.drawPath(path, dark)
        ring.strokeWidth = pxPerMm * 0.6f
        c.drawCircle(cx, cy, r, ring)
        // blue resize ⤡
        val s = sizeAt(); c.drawCircle(s[0], s[1], knob, sizeKnob); c.drawCircle(s[0], s[1], knob, ring)
        // dark close ✕
        val cl = closeAt(); c.drawCircle(cl[0], cl[1], knob, closeKnob); c.drawCircle(cl[0], cl[1], knob, ring)
        glyph.textSize = knob * 1.1f
        c.drawText("⤡", s[0], s[1] + glyph.textSize * 0.35f, glyph)
        c.drawText("✕", cl[0], cl[1] + glyph.textSize * 0.35f, glyph)
    }

    private fun dist(x: Float, y: Float, p: FloatArray) = Math.hypot((x - p[0]).toDouble(), (y - p[1]).toDouble())

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = e.x; val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Close is tested first, so it wins wherever its target overlaps the resize one; a
                // touch within 1.5 knob radii closes at once.
                if (dist(x, y, closeAt()) < knob * 1.5) { onClose(); return true }
                mode = if (dist(x, y, sizeAt()) < knob * 1.6) 2
                       else if (Math.hypot((x - cx).toDouble(), (y - cy).toDouble()) > r + knob) 1 else 0
                if (mode == 0) return false
                gx = x; gy = y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    1 -> { cx += x - gx; cy += y - gy; gx = x; gy = y }
                    2 -> {
                        // The new radius is the finger's distance from the centre, clamped between
                        // 15 mm and the view's longer side.
                        val nr = Math.hypot((x - cx).toDouble(), (y - cy).toDouble()).toFloat()
                        r = nr.coerceIn(15f * pxPerMm, maxOf(width, height).toFloat())
                    }
                }
                invalidate(); return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { mode = 0; return true }
        }
        // Any other action stays consumed only while a gesture is active.
        return mode != 0
    }
}
