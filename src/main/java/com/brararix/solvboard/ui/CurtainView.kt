/*
 * Draws a dark striped cover from the top of the view down to a movable edge, with a grab handle
 * on that edge and a close knob in the top-left corner. Sizes come from pxPerMm, so the controls
 * keep the same physical size at any screen density. onDraw and onTouchEvent share curtainY: drags
 * move it and redraw, and a press on the knob calls onClose. Touches that start below the cover
 * and away from the handle are declined, so they reach whatever lies underneath.
 */
package com.brararix.solvboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The "slate curtain": an opaque cover over the upper part of the writing area that
 * slides up and down by touch.
 */
class CurtainView(ctx: Context, private val pxPerMm: Float, private val onClose: () -> Unit) : View(ctx) {
    private val cover = Paint().apply { color = Color.rgb(17, 24, 39) }
    private val stripe = Paint().apply { color = Color.argb(16, 255, 255, 255) }
    private val handle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(37, 99, 235) }
    private val closeKnob = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(31, 41, 55) }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = Color.WHITE }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD
    }

    /** Curtain bottom edge in px from the top. Starts at ~55% of the screen. */
    private var curtainY = -1f

    /**
     * Knob radius of 7 mm; the knob's center sits at 2.5 radii from the top and left, e.g. at
     * pxPerMm 10 it is 70 px wide in radius, centered at (175, 175).
     */
    private val knob get() = pxPerMm * 7f

    override fun onDraw(c: Canvas) {
        // A negative curtainY marks "not yet placed"; height is only known once laid out, so the
        // first draw sets the edge to 55% of it.
        if (curtainY < 0f) curtainY = height * 0.55f
        c.drawRect(0f, 0f, width.toFloat(), curtainY, cover)
        // Faint striping = "slate" texture.
        var y = 0f
        // Every 12 mm a 6 mm band is painted, the last one cut off at the edge so no stripe shows
        // below the cover.
        val sp = pxPerMm * 12f
        while (y < curtainY) {
            c.drawRect(0f, y, width.toFloat(), (y + sp / 2f).coerceAtMost(curtainY), stripe)
            y += sp
        }
        // Grab handle centered on the bottom edge.
        val hw = pxPerMm * 30f; val hh = pxPerMm * 8f
        // The handle straddles the edge, 60 mm wide and 16 mm tall, half above and half below it.
        c.drawRoundRect(RectF(width / 2f - hw, curtainY - hh, width / 2f + hw, curtainY + hh), hh, hh, handle)
        glyph.textSize = hh * 1.3f
        // The 0.35 × text-size shift moves the baseline down so the glyph looks vertically
        // centered on the point.
        c.drawText("⇕", width / 2f, curtainY + glyph.textSize * 0.35f, glyph)
        // Close knob near the top-left corner.
        ring.strokeWidth = pxPerMm * 0.6f
        c.drawCircle(knob * 2.5f, knob * 2.5f, knob, closeKnob)
        c.drawCircle(knob * 2.5f, knob * 2.5f, knob, ring)
        glyph.textSize = knob * 1.1f
        c.drawText("✕", knob * 2.5f, knob * 2.5f + glyph.textSize * 0.35f, glyph)
    }

    private var drag = false
    private var grabY = 0f
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = e.x; val y = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The hit radius is 1.5 times the drawn radius, so at pxPerMm 10 a press within
                // 105 px of the center closes.
                if (hypot((x - knob * 2.5f).toDouble(), (y - knob * 2.5f).toDouble()) < knob * 1.5) { onClose(); return true }
                // A press within 12 mm of the edge, above or below, starts a drag, which makes the
                // handle easy to catch.
                if (abs(y - curtainY) < pxPerMm * 12f) { drag = true; grabY = y; return true }
                // Taps on the cover are consumed; touches below it pass through to the board.
                return y < curtainY
            }
            MotionEvent.ACTION_MOVE -> if (drag) {
                // The edge moves by the finger's change in y since the last event and is held
                // between 12 mm from the top and 10 mm from the bottom, so the handle never leaves
                // the screen.
                curtainY = (curtainY + y - grabY).coerceIn(pxPerMm * 12f, height - pxPerMm * 10f)
                grabY = y; invalidate()
            }
            // Ends the drag; later moves in another gesture do nothing until a new press near the
            // edge.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> drag = false
        }
        return true
    }
}
