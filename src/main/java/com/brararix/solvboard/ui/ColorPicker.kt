/*
 * Renders an HSV color chooser in one view: a saturation/value square on the left and a vertical
 * hue strip on the right, both drawn from the shared hsv array. Touches write into that array and
 * trigger a redraw, so the gradients and markers always follow the last touch. The caller hears
 * only the final color, through onPick when the finger lifts.
 */
package com.brararix.solvboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

/** Lightweight HSV picker: saturation/value square + hue bar. */
class ColorPicker(ctx: Context, initial: Int, private val onPick: (Int) -> Unit) : View(ctx) {
    /**
     * Holds hue in degrees, then saturation and value in 0..1, seeded from the initial color;
     * onDraw reads it and onTouchEvent writes it.
     */
    private val hsv = FloatArray(3).also { Color.colorToHSV(initial, it) }
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mark: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 5f
    }

    val color: Int get() = Color.HSVToColor(hsv)

    /**
     * Takes the left 84% of the width; the bar starts at 88%, leaving a gap between the two.
     */
    private fun squareBounds(): RectF {
        val w = width * 0.84f; return RectF(0f, 0f, w, height.toFloat())
    }
    private fun bar(): RectF = RectF(width * 0.88f, 0f, width.toFloat(), height.toFloat())

    override fun onDraw(c: Canvas) {
        val sq = squareBounds(); val br = bar()
        // Square: saturation along x, value along y, hue fixed.
        val base = Color.HSVToColor(floatArrayOf(hsv[0], 1f, 1f))
        // White-to-hue across x, then transparent-to-black down y composited over it, so the
        // top-right corner is the pure hue and the bottom edge is black.
        p.shader = ComposeShader(
            LinearGradient(sq.left, 0f, sq.right, 0f, Color.WHITE, base, Shader.TileMode.CLAMP),
            LinearGradient(0f, sq.top, 0f, sq.bottom, Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP),
            PorterDuff.Mode.SRC_OVER)
        c.drawRoundRect(sq, 12f, 12f, p)
        // Hue bar
        val hues = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }
        p.shader = LinearGradient(0f, br.top, 0f, br.bottom, hues, null, Shader.TileMode.CLAMP)
        c.drawRoundRect(br, 12f, 12f, p); p.shader = null
        // Markers
        c.drawCircle(sq.left + hsv[1] * sq.width(), sq.top + (1 - hsv[2]) * sq.height(), 14f, mark)
        // Hue 0 sits at the bar's top and hue near 360 at its bottom, matching how onTouchEvent
        // maps y back to hue.
        val hy = br.top + hsv[0] / 360f * br.height()
        c.drawRect(br.left - 4, hy - 6, br.right + 4, hy + 6, mark)
    }

    private var inHue = false
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The target is picked once per gesture, on ACTION_DOWN, at 86% of the width, midway
        // through the gap, so a drag that strays across the boundary keeps editing the same
        // control.
        if (e.actionMasked == MotionEvent.ACTION_DOWN) inHue = e.x >= width * 0.86f
        val sq = squareBounds(); val br = bar()
        if (inHue) {
            // Scaling by 359.9 keeps the hue below 360, inside the [0, 360) range colorToHSV
            // produces.
            hsv[0] = (((e.y - br.top) / br.height()).coerceIn(0f, 1f)) * 359.9f
        } else {
            hsv[1] = ((e.x - sq.left) / sq.width()).coerceIn(0f, 1f)
            // Inverted so the top of the square is full value; a touch halfway down gives value
            // 0.5.
            hsv[2] = 1f - ((e.y - sq.top) / sq.height()).coerceIn(0f, 1f)
        }
        invalidate()
        // Moves only redraw; the callback fires once, with the color at release.
        if (e.actionMasked == MotionEvent.ACTION_UP) onPick(color)
        // Stops an ancestor from intercepting the rest of the gesture, so a drag inside the picker
        // is not taken over as a scroll.
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }
}
