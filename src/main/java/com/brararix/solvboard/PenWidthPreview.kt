/*
 * Draws a pen-width preview: a rounded tile in activity.ui.tile's color, then a centered pill in
 * the pen's color whose height scales w against the last entry of widths, so widths must not be
 * empty. One Paint is reused for both shapes, so its color is set before each one.
 */
package com.brararix.solvboard

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.brararix.solvboard.model.PenStyle

// Preview of a pen width: a tile with a bar whose height follows the width.
class PenWidthPreview internal constructor(
    private val activity: MainActivity,
    private val style: PenStyle,
    private val w: Float,
    private val widths: FloatArray
) : Drawable() {
    private val paint = Paint(1)

    override fun draw(canvas: Canvas) {
        paint.color = activity.ui.tile
        val r = RectF(bounds)
        canvas.drawRoundRect(r, activity.ui.mm(3f).toFloat(), activity.ui.mm(3f).toFloat(), paint)
        paint.color = style.color
        // Example: w 4, widths.last() 16 and a bounds height of 100 give 15; smaller results are
        // raised to 3, and larger ones are capped at 80.
        val h = (w / widths.last() * bounds.height() * 0.6f).coerceIn(3f, bounds.height() * 0.8f)
        canvas.drawRoundRect(bounds.left + 16.0f, bounds.centerY() - h / 2, bounds.right - 16.0f, bounds.centerY() + h / 2, h / 2, h / 2, paint)
    }

    override fun setAlpha(a: Int) {
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun setColorFilter(cf: ColorFilter?) {
    }
}
