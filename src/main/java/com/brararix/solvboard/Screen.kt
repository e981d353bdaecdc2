/*
 * Works out how many screen pixels make one millimetre and derives a diagonal in inches and a UI
 * scale factor from it. pxPerMm picks its source in a fixed order: the user's screen-size setting,
 * then a plausible xdpi, then a fixed 65-inch TV figure for dense non-phone panels. inches and
 * uiScale both call pxPerMm, so all physical size math agrees. uiScaleFor holds the math with no
 * Android dependency.
 */
package com.brararix.solvboard

import android.content.Context
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Physical screen size estimation.
 *
 * Android's `DisplayMetrics.xdpi` is used when it is physically sane; otherwise 110 dpi is assumed.
 * A panel with many pixels that still comes out under 45 inches at that density, on a
 * non-phone configuration, is taken to be a 65-inch TV/signage display.
 *
 * Order: the screen size the user has set in Settings always wins, otherwise the density
 * estimate above is used.
 */
object Screen {
    /** Physical size (mm) the board needs along the short side of the screen. */
    const val NeedMmTall = 280f

    /** Physical size (mm) the board needs along the long side of the screen. */
    const val NeedMmWide = 500f

    /** pixels per millimeter. All physical size math goes through this. */
    fun pxPerMm(ctx: Context, prefs: Prefs): Float {
        val dm = ctx.resources.displayMetrics
        // Diagonal in pixels, so every branch below yields pixels per millimetre of diagonal.
        val px = hypot(dm.widthPixels.toDouble(), dm.heightPixels.toDouble())

        // user override wins
        if (prefs.screenInches > 0) return (px / (prefs.screenInches * 25.4)).toFloat()

        // trust the DPI values when they are sane (60 – 600 ppi), otherwise assume 110 dpi.
        val x = if (dm.xdpi in 60f..600f) dm.xdpi else 110f

        // many pixels but a small diagonal at that density on a non-phone configuration:
        // assume a TV/signage panel.
        if (px / x < 45 && px > 1900
            && ctx.resources.configuration.smallestScreenWidthDp >= 600
        ) return (px / 1651.0).toFloat() // 65 inches

        // size from the density.
        return x / 25.4f
    }

    /** Estimated screen diagonal in inches. */
    fun inches(ctx: Context, prefs: Prefs): Double {
        val dm = ctx.resources.displayMetrics
        val px = hypot(dm.widthPixels.toDouble(), dm.heightPixels.toDouble())
        // Diagonal pixels over px/mm gives millimetres, then inches; with a user override this
        // returns exactly the configured size.
        return (px / pxPerMm(ctx, prefs)) / 25.4
    }

    /**
     * "DPI aware" UI scale factor for font sizes and dp. 1.0 on a typical phone, bigger where
     * the screen is physically large. An explicit user override (percentage > 0) wins outright.
     *
     * Two caps keep the scale honest:
     * - a *diagonal-derived* scale: diagonal inches / 24, clamped to 1.0..3.4.
     * - a *physical-fit* cap, so the board still fits on both sides of the screen
     *   (never below 0.12).
     */
    fun uiScale(ctx: Context, prefs: Prefs): Float {
        val pct = prefs.uiScalePct
        // The setting is a percentage, so 150 gives 1.5 and skips both caps.
        if (pct > 0) return pct / 100f
        val dm = ctx.resources.displayMetrics
        return uiScaleFor(dm.widthPixels, dm.heightPixels, pxPerMm(ctx, prefs))
    }

    /**
     * UI-scale math as a pure function of the screen size in pixels and its density.
     */
    fun uiScaleFor(widthPx: Int, heightPx: Int, pxPerMm: Float): Float {
        val diag = hypot(widthPx.toDouble(), heightPx.toDouble())
        val inches = (diag / pxPerMm) / 25.4
        val fit = (inches / 24.0).coerceIn(1.0, 3.4).toFloat()
        // With a zero or negative density the physical-fit cap is skipped and only the
        // diagonal-derived scale is returned.
        if (pxPerMm <= 0f) return fit

        // Long side of the screen in mm
        val canvasWidthMm = max(widthPx, heightPx) / pxPerMm
        // Short side of the screen in mm
        val canvasHeightMm = min(widthPx, heightPx) / pxPerMm
        // How far the board can be scaled and still fit each side.
        val wideAllows = canvasWidthMm / NeedMmWide
        val tallAllows = canvasHeightMm / NeedMmTall
        // Example for 1920x1080 at 4 px/mm: the diagonal is about 21.7 inches, so fit clamps to
        // 1.0. The sides are 480 mm and 270 mm, which allow 0.96 and about 0.964, so the result is
        // 0.96.
        val fitCap = minOf(wideAllows, tallAllows).coerceAtLeast(0.12f)
        val physicalFit = min(fit, fitCap)
        return physicalFit
    }
}
