/*
 * The "write on screen" overlay: a transparent full-screen ink window over other apps and a small
 * bar window of tiles above it. open() shows both windows and starts a CaptureService watch, which
 * reports back through watchBegan, watchEnded and frame. With follow on, each 240x135 brightness
 * signature is compared with the one before: a picture that moved up, down or sideways moves the
 * ink by the same amount, and a picture that no shift explains and that differs wholesale clears
 * the ink. "To board" hides the bar and takes the newest watch frame, ink included, through
 * CaptureService.snapshot; the file goes to MainActivity as the "capture" extra, as a screenshot
 * does. Without a watch frame the ink is kept as pending and MainActivity is asked for a one-shot
 * screenshot: CaptureService closes the overlay when it succeeds and calls comeBack when it fails.
 */
package com.brararix.solvboard

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.Ui
import com.brararix.solvboard.ui.WordWriter

import java.io.File
import kotlin.math.abs

/**
 * Ink drawn over other apps, following the screen content underneath while a watch runs.
 */
class LiveInk private constructor(private val ctx: Context, private val ui: Ui) {
    private val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val prefs = Prefs(ctx)
    private val main = Handler(Looper.getMainLooper())
    internal val ink = InkView(ctx, ui.mm(1f).toFloat())
    val bar = LinearLayout(ctx)
    private val inkLp = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT)
    private val barLp = WindowManager.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
    }
    /** True while touches pass through the ink to the app below. */
    private var touch = false
    private var watching = false
    /** The signature before the newest one; null until a watch delivers its first frame. */
    private var last: ByteArray? = null
    private val touchTile = ui.tile("☝", Strings.t("livetouch")) { touch = true; applyTouch() }
    private val penTile = ui.tile("✎", Strings.t("livepen")) { touch = false; applyTouch() }
    private val followTile: Ui.Tile = ui.tile("⇅", Strings.t("livefollow")) {
        prefs.liveFollow = !prefs.liveFollow
        last = null
        markFollow()
    }

    private fun show() {
        bar.apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.mm(2f), ui.mm(1f), ui.mm(2f), ui.mm(1f))
            background = ui.round(ui.bgPanel, 4f)
            addView(ui.label(Strings.t("live"), 4.2f, ui.sub).apply {
                setPadding(ui.mm(1f), 0, ui.mm(2f), 0)
            })
            addView(touchTile, ui.lp())
            addView(penTile, ui.lp())
            addView(ui.tile("⌫", Strings.t("liveclear")) { ink.clear() }, ui.lp())
            addView(ui.tile("⤓", Strings.t("livesave")) { save() }, ui.lp())
            addView(followTile, ui.lp())
            addView(ui.tile("✕", Strings.t("close")) { close() }, ui.lp())
        }
        wm.addView(ink, inkLp)
        wm.addView(bar, barLp)
        applyTouch()
        markFollow()
    }

    /**
     * The ink window lets touches through in touch mode and while a screenshot is pending, so the
     * app or the consent dialog below can be used.
     */
    private fun applyTouch() {
        val through = touch || pending != null
        touchTile.on = touch
        penTile.on = !touch
        inkLp.flags = if (through) inkLp.flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            else inkLp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
        // Android 12 and above pass touches through an overlay only when it is at most 80% opaque.
        inkLp.alpha = if (through) 0.8f else 1f
        wm.updateViewLayout(ink, inkLp)
    }

    /** The follow tile is lit only when following is chosen and a watch can feed it. */
    private fun markFollow() { followTile.on = prefs.liveFollow && watching }

    /**
     * The bar is hidden first, so the watch frame taken a moment later shows the screen and the
     * ink without it.
     */
    private fun save() {
        bar.visibility = View.INVISIBLE
        BubbleService.hideFor(1_000)
        main.postDelayed({
            CaptureService.snapshot { file -> if (file != null) { toBoard(file); close() } else screenshot() }
        }, 300L)
    }

    private fun toBoard(file: File) {
        ctx.startActivity(Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("capture", file.absolutePath))
    }

    /**
     * No watch frame: the ink stays on screen as the pending draft while MainActivity asks for
     * the consent and CaptureService grabs the screen with it.
     */
    private fun screenshot() {
        pending = ink.strokes.toList()
        applyTouch()
        ctx.startActivity(Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            .putExtra("screenshot", true))
    }

    /** Shown again after a failed capture, with the ink as it was. */
    fun comeBack() {
        pending = null
        bar.visibility = View.VISIBLE
        applyTouch()
    }

    fun watchBegan() { watching = true; last = null; markFollow() }

    fun watchEnded() { watching = false; last = null; markFollow() }

    /**
     * sig is a CaptureService.SigW x SigH brightness grid of the whole screen. Only vertical and
     * horizontal moves of up to MaxShift cells are looked for; a move must explain the new picture
     * at least twice as well as standing still before the ink follows it.
     */
    fun frame(sig: ByteArray) {
        val before = last
        last = sig
        if (before == null || !prefs.liveFollow || ink.strokes.isEmpty() || pending != null) return
        val still = diff(before, sig, 0, 0)
        if (still <= Still) return
        var best = still; var bx = 0; var by = 0
        for (d in -MaxShift..MaxShift) {
            if (d == 0) continue
            diff(before, sig, 0, d).let { if (it < best) { best = it; bx = 0; by = d } }
            diff(before, sig, d, 0).let { if (it < best) { best = it; bx = d; by = 0 } }
        }
        if (best * 2 <= still) ink.shift(bx * ink.width / CaptureService.SigW.toFloat(),
            by * ink.height / CaptureService.SigH.toFloat())
        else if (still >= Changed) ink.clear()
    }

    /**
     * Mean absolute brightness difference between now and before moved by (dx, dy) cells, over the
     * cells both pictures share, reading every second row and column.
     */
    private fun diff(before: ByteArray, now: ByteArray, dx: Int, dy: Int): Int {
        val w = CaptureService.SigW; val h = CaptureService.SigH
        var sum = 0L; var n = 0
        var y = maxOf(0, dy)
        while (y < minOf(h, h + dy)) {
            var x = maxOf(0, dx)
            while (x < minOf(w, w + dx)) {
                sum += abs((now[y * w + x].toInt() and 0xFF) - (before[(y - dy) * w + x - dx].toInt() and 0xFF))
                n++; x += 2
            }
            y += 2
        }
        return if (n == 0) 255 else (sum / n).toInt()
    }

    /** Stops the watch and removes both windows; can be called repeatedly. */
    fun close() {
        if (current === this) current = null
        pending = null
        main.removeCallbacksAndMessages(null)
        CaptureService.stopWatch()
        for (v in listOf<View>(ink, bar)) try { wm.removeView(v) } catch (_: Exception) {}
    }

    /** Transparent drawing surface: WordWriter's pad, where every pointer draws its own stroke, in red. */
    internal class InkView(ctx: Context, strokeWidth: Float) : WordWriter.Pad(ctx) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(235, 45, 45); style = Paint.Style.STROKE; this.strokeWidth = strokeWidth
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        override fun onDraw(c: Canvas) {
            for (s in strokes + live.values) {
                if (s.size < 2) { s.firstOrNull()?.let { c.drawPoint(it[0], it[1], paint) }; continue }
                val p = Path(); p.moveTo(s[0][0], s[0][1])
                for (i in 1 until s.size) p.lineTo(s[i][0], s[i][1])
                c.drawPath(p, paint)
            }
        }
        /** Moves every stroke, finished or not, by (dx, dy) pixels. */
        fun shift(dx: Float, dy: Float) {
            for (s in strokes + live.values) for (p in s) { p[0] += dx; p[1] += dy }
            invalidate()
        }
    }

    companion object {
        var current: LiveInk? = null
            private set
        /** The ink of a "To board" waiting for a one-shot screenshot; null otherwise. */
        var pending: List<List<FloatArray>>? = null
            private set
        /** Largest move looked for, in signature cells (40 of 135 rows, 40 of 240 columns). */
        private const val MaxShift = 40
        /** A mean difference up to this counts as the same picture. */
        private const val Still = 2
        /** A mean difference from this on, with no move explaining it, is a new picture. */
        private const val Changed = 40

        /**
         * Shows the overlay and starts the watch with the media-projection consent result; returns
         * null when the overlay window cannot be shown.
         */
        fun open(ctx: Context, ui: Ui, code: Int, data: Intent?): LiveInk? {
            current?.close()
            val app = ctx.applicationContext
            val live = LiveInk(app, Ui(app, ui.pxPerMm))
            current = live
            try { live.show() } catch (e: Exception) { Telemetry.fail("live.open", e); live.close(); return null }
            CaptureService.start(ctx, code, data, watch = true)
            return live
        }
    }
}
