/*
 * Records multi-pointer touch input as colored paths and shows live statistics over them. Each
 * down event starts a Stroke that is kept both in the drawn list and in a pointer-id map. Move
 * events extend the mapped path, up events only drop the map entry so the stroke stays on screen,
 * and cancels erase it. Every handled event except a full cancel also refreshes the rate, the
 * per-tool counters and the two HUD strings, then invalidates so onDraw repaints the strokes and
 * then the text. report() reads the same counters to build a text summary.
 */
package com.brararix.solvboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

// Live input diagnostics surface: draws strokes per pointer and HUD lines for
// pointer tuples, rate, cancels, historical samples, and max contact size per
// tool type.
class InkSurfaceView(context: Context) : View(context) {

    /**
     * Every stroke still shown, in creation order, so later strokes paint over earlier ones.
     */
    private val strokes = mutableListOf<Stroke>()
    /**
     * Maps a pointer id to the stroke that pointer is still drawing; the same object also sits in
     * strokes, and because Stroke keeps default equality, removals from strokes match by identity.
     */
    private val live = HashMap<Int, Stroke>()
    private val pen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 6f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 30f
        typeface = Typeface.MONOSPACE
    }
    private val dm: DisplayMetrics = resources.displayMetrics
    /**
     * Millimetres per pixel along x is 25.4 mm per inch divided by pixels per inch, so at 400 dpi
     * one pixel is 0.0635 mm; contact sizes use this factor for both axes.
     */
    private val mmPerPx: Float get() = 25.4f / dm.xdpi

    /**
     * Callbacks since the last rate snapshot; rate holds the count from the last window of at
     * least one second.
     */
    private var events = 0
    private var rate = 0
    private var cancels = 0
    /**
     * Historical samples summed over all pointers for the whole session.
     */
    private var historical = 0L
    private var lastRateAt = SystemClock.elapsedRealtime()
    /**
     * Keyed by tool type; a tool's maximum only ever grows, and its count rises for each pointer
     * present in a down event.
     */
    private val maxContactMm = HashMap<Int, Float>()
    private val countByTool = HashMap<Int, Int>()
    private var line1 = "Touch the screen with a finger, the pen and the eraser end"
    private var line2 = ""

    private class Stroke(val tool: Int) {
        val path = Path()
    }

    private fun toolName(t: Int) = when (t) {
        MotionEvent.TOOL_TYPE_FINGER -> "FINGER"
        MotionEvent.TOOL_TYPE_STYLUS -> "STYLUS"
        MotionEvent.TOOL_TYPE_ERASER -> "ERASER"
        MotionEvent.TOOL_TYPE_MOUSE -> "MOUSE"
        else -> "UNKNOWN"
    }

    private fun toolColor(t: Int) = when (t) {
        MotionEvent.TOOL_TYPE_FINGER -> Color.rgb(90, 170, 255)
        MotionEvent.TOOL_TYPE_STYLUS -> Color.WHITE
        MotionEvent.TOOL_TYPE_ERASER -> Color.rgb(255, 90, 90)
        else -> Color.YELLOW
    }

    /**
     * Resets the drawing only; counters and HUD text keep their values.
     */
    fun clear() {
        strokes.clear()
        live.clear()
        invalidate()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // A pointer lifted with the canceled flag drops its stroke.
        if (e.actionMasked == MotionEvent.ACTION_POINTER_UP &&
            Build.VERSION.SDK_INT >= 33 &&
            (e.flags and MotionEvent.FLAG_CANCELED) != 0) {
            cancels++
            live.remove(e.getPointerId(e.actionIndex))
                ?.let { strokes.remove(it) }
        }
        // For a canceled pointer-up the branch below still runs, but the id is already gone from
        // live, so nothing more changes.
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                val s = Stroke(e.getToolType(i))
                s.path.moveTo(e.getX(i), e.getY(i))
                strokes.add(s)
                // A reused pointer id overwrites its old entry, and the earlier stroke stays in
                // strokes as a finished one.
                live[e.getPointerId(i)] = s
            }
            MotionEvent.ACTION_MOVE -> {
                // Historical samples first, then the current positions.
                for (h in 0 until e.historySize) {
                    // Pointers without a live stroke are skipped by the safe call but still
                    // counted, so with historySize 3 and 2 pointers the counter grows by 6.
                    for (i in 0 until e.pointerCount) {
                        live[e.getPointerId(i)]?.path?.lineTo(
                            e.getHistoricalX(i, h), e.getHistoricalY(i, h))
                        historical++
                    }
                }
                for (i in 0 until e.pointerCount) {
                    live[e.getPointerId(i)]?.path?.lineTo(e.getX(i), e.getY(i))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                // Only the link to the active stroke is dropped; the path stays drawn.
                live.remove(e.getPointerId(e.actionIndex))
            }
            MotionEvent.ACTION_CANCEL -> {
                cancels++
                for (s in live.values) strokes.remove(s)
                live.clear()
                invalidate()
                // Returning here skips the rate and HUD update below, so the text keeps showing
                // the pointers from before the cancel.
                return true
            }
        }

        // Rate counts touch batches (callbacks), not historical samples.
        events++
        val now = SystemClock.elapsedRealtime()
        // With 120 callbacks by the time the window reaches 1000 ms, rate becomes 120 and counting
        // restarts; between windows rate keeps its last value.
        if (now - lastRateAt >= 1000) {
            rate = events; events = 0; lastRateAt = now
        }

        val parts = mutableListOf<String>()
        for (i in 0 until e.pointerCount) {
            val tool = e.getToolType(i)
            // Takes the larger of the two contact ellipse axes in pixels and converts it, so a
            // touchMajor of 100 px at 400 dpi gives 6.35 mm.
            val contactMm = max(e.getTouchMajor(i), e.getTouchMinor(i)) * mmPerPx
            if (e.actionMasked == MotionEvent.ACTION_DOWN ||
                (e.actionMasked == MotionEvent.ACTION_POINTER_DOWN && i == e.actionIndex)) {
                countByTool[tool] = (countByTool[tool] ?: 0) + 1
            }
            val prev = maxContactMm[tool] ?: 0f
            if (contactMm > prev) maxContactMm[tool] = contactMm
            parts.add("#${e.getPointerId(i)} ${toolName(tool)}" +
                " p=${"%.2f".format(e.getPressure(i))}" +
                " size=${"%.1f".format(contactMm)}mm")
        }
        line1 = "pointers=${e.pointerCount}  ${parts.joinToString("   ")}"
        // HashMap iteration order is unspecified, so the order of tools in this line can change.
        line2 = "events/s=$rate  cancels=$cancels  historical=$historical" +
                "  max contact mm: " +
                maxContactMm.entries.joinToString(" ") {
                    "${toolName(it.key)}=${"%.1f".format(it.value)}"
                }
        invalidate()
        return true
    }

    override fun onDraw(c: Canvas) {
        for (s in strokes) {
            pen.color = toolColor(s.tool)
            c.drawPath(s.path, pen)
        }
        // Text is drawn after the strokes so the HUD stays on top; the baselines sit at 48 and 90
        // px.
        c.drawText(line1, 24f, 48f, text)
        c.drawText(line2, 24f, 90f, text)
        // Physical size in inches from pixels and per-axis dpi, so 1600 px at 320 dpi is 5.0 in.
        val widthIn = width / dm.xdpi
        val heightIn = height / dm.ydpi
        c.drawText(
            "${Build.MANUFACTURER} ${Build.MODEL}  Android ${Build.VERSION.RELEASE}" +
                    " (API ${Build.VERSION.SDK_INT})  ${width}x${height} px  " +
                    "${"%.0f".format(dm.xdpi)}x${"%.0f".format(dm.ydpi)} dpi  " +
                    "${"%.1f".format(widthIn)}x${"%.1f".format(heightIn)} in",
            24f, height - 24f, text)
    }

    // Plain-text report copied to the clipboard.
    fun report(): String {
        val sb = StringBuilder()
        sb.appendLine("SolvBoard input report")
        sb.appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}, " +
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), " +
                Build.SUPPORTED_ABIS.joinToString())
        sb.appendLine("Screen: ${width}x$height px, ${dm.xdpi}x${dm.ydpi} dpi, " +
                "density ${dm.density}")
        sb.appendLine("Events per second (last): $rate   Cancel events: $cancels" +
                "   Historical samples: $historical")
        // Counts and maxima cover everything since the view was created, because clear() does not
        // reset them.
        sb.appendLine("Touches by tool: " +
                countByTool.entries.joinToString { "${toolName(it.key)}=${it.value}" })
        sb.appendLine("Largest contact (mm) by tool: " +
                maxContactMm.entries.joinToString {
                    "${toolName(it.key)}=${"%.1f".format(it.value)}"
                })
        return sb.toString()
    }
}
