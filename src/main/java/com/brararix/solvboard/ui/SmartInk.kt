/*
 * Collects pen strokes into one line of handwriting and, after an idle pause, swaps them for a
 * typed text object. strokeCommitted gathers strokes into pending and re-arms the idle timer.
 * flush snapshots the group and reads it on the worker, using the ink recognizer or
 * ArabicRecognizer. It then posts the result back to the main handler. There the text is placed by
 * TextPlace, or the user picks among alternatives when confidence is low. The busy flag and the
 * pending list are only touched on the main thread, which keeps one recognition running at a time.
 */
package com.brararix.solvboard.ui

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.text.TextPaint
import android.view.View
import android.widget.LinearLayout
import com.brararix.solvboard.ai.ArabicJoin
import com.brararix.solvboard.ai.ArabicReading
import com.brararix.solvboard.ai.ArabicRecognizer
import com.brararix.solvboard.ai.InkRecognizer
import com.brararix.solvboard.ai.Samples
import com.brararix.solvboard.ai.WebText
import com.brararix.solvboard.board.BoardView
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.TextPlace
import com.brararix.solvboard.model.Tool
import java.util.Collections
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import kotlin.math.max
import kotlin.math.min

/** Smart Ink: groups strokes while writing (per line), and after an idle pause
 *  replaces the group with a typed text object. */
class SmartInk(
    private val board: BoardView,
    private val recognizer: ArabicRecognizer,
    private val ink: InkRecognizer,
    private val worker: ExecutorService,
    private val main: Handler,
    private val toast: (String) -> Unit,
    private val changed: () -> Unit,
) {
    /** null = off, "ar" Arabic, otherwise another ink-recognizer language. */
    var mode: String? = null
    /**
     * Languages whose ink model is ready; synchronized because flush reads it and other threads
     * may add to it.
     */
    val inkReady = Collections.synchronizedSet(HashSet<String>())
    /**
     * When null, low-confidence results skip the choice dialog and insert the top reading.
     */
    var uiOrNull: Ui? = null

    /** When on and the Arabic ink model is ready, Arabic uses the ink recognizer instead of HTR. */
    var arabicFast = true
    /** Note the pending strokes belong to; [onResult] receives status reports. */
    private var note: Note? = null
    /**
     * Receives a status of "error", "empty", "ask", "auto", "pick" or "keepink", plus a key=value
     * report.
     */
    var onResult: ((status: String, msg: String) -> Unit)? = null

    /** Post-write "wait" mode 0=quick 1=normal 2=patient. */
    var wait = 1
    /**
     * Example: Arabic with patient wait gives 2000 × 1.6 = 3200 ms, and another language with
     * quick wait gives 1300 × 0.6 = 780 ms.
     */
    private fun pause(): Long = (when (mode) { "ar" -> 2000L; else -> 1300L } *
        when (wait) { 0 -> 0.6; 2 -> 1.6; else -> 1.0 }).toLong()
    /** Fixed px size when the user picks a size; 0 = auto from the written height. */
    var fixedSize = 60f

    /**
     * Strokes of the current line, all from the same page and note.
     */
    private val pending = ArrayList<StrokeObj>()
    private var page: Page? = null
    /**
     * True while a recognition is on the worker, so no second one starts.
     */
    private var busy = false

    /**
     * Time of the last automatic replacement, in epoch milliseconds.
     */
    var lastReplace = 0L

    /**
     * Fires after the pause and retries every 300 ms through idleAgain while the pen stays down.
     */
    private val idle: Runnable = Runnable {
        // While the pen is down (even just a holding at the last point) don't process —
        // push the flush out.
        if (board.inking) main.postDelayed(idleAgain, 300)
        else flush()
    }
    private val idleAgain = Runnable { main.post(idle) }

    /**
     * Union box as x, y, width, height in page-normalized units; bounds() is read as the same
     * layout.
     */
    private fun box(list: List<StrokeObj>): FloatArray {
        var x0 = Float.MAX_VALUE; var y0 = Float.MAX_VALUE
        var x1 = -Float.MAX_VALUE; var y1 = -Float.MAX_VALUE
        for (s in list) {
            val b = s.bounds()
            x0 = min(x0, b[0]); y0 = min(y0, b[1])
            x1 = max(x1, b[0] + b[2]); y1 = max(y1, b[1] + b[3])
        }
        return floatArrayOf(x0, y0, x1 - x0, y1 - y0)
    }

    /**
     * Height of the strokes at least 40% as tall as the tallest, so dots and marks don't count.
     * Example: tallest 0.1 keeps strokes ≥ 0.04. The result is at least 0.02, and the list must be
     * non-empty.
     */
    private fun bodyHeight(list: List<StrokeObj>): Float {
        val hs = list.map { it.bounds()[3] }.sortedDescending()
        val top = hs.first()
        val body = list.filter { it.bounds()[3] >= top * 0.4f }
        return max(box(body)[3], 0.02f)
    }

    /**
     * A stroke joins the line when its vertical centre lies between 0.9 body above the group top
     * and 0.8 body below its bottom. Its horizontal gap, scaled by page aspect, must also be below
     * max(0.025, 1.2 × body). Example: body 0.05 allows a gap under 0.06.
     */
    private fun near(group: List<StrokeObj>, s: StrokeObj): Boolean {
        val g = box(group); val b = s.bounds()
        val a = board.pageAspect
        val body = bodyHeight(group)
        val gap = max(max(b[0] - (g[0] + g[2]), g[0] - (b[0] + b[2])), 0f) * a
        val fy = b[1] + b[3] / 2
        return fy > g[1] - body * 0.9f && fy < g[1] + g[3] + body * 0.8f &&
            gap < max(0.025f, body * 1.2f)
    }

    fun strokeCommitted(s: StrokeObj) {
        if (mode == null || s.tool == Tool.Highlighter || s.fromTool || s.shape != null) return
        // Switching page or note drops strokes from the old one instead of mixing them.
        if (page != board.page || note != board.note) { pending.clear(); page = board.page; note = board.note }
        // A stroke far from the current line closes it, so the old line is recognized before the
        // new one starts. While another line is still being read the stroke waits, so the two
        // lines are not read as one.
        if (pending.isNotEmpty() && !near(pending, s)) {
            if (busy) { main.postDelayed({ strokeCommitted(s) }, 400); return }
            flush()
        }
        pending.add(s)
        // Each new stroke restarts the pause from zero.
        main.removeCallbacks(idle); main.removeCallbacks(idleAgain); main.postDelayed(idle, pause())
    }

    /** Recognize pending strokes immediately. */
    fun flush() {
        main.removeCallbacks(idle); main.removeCallbacks(idleAgain)
        if (pending.isEmpty()) return
        // Retries in 400 ms; pending is kept untouched meanwhile.
        if (busy) { main.postDelayed(idle, 400); return }
        val pg = page ?: return
        val nb = note
        // Strokes erased since they were written are left out.
        val group = pending.filter { pg.objects.contains(it) }
        pending.clear()
        val target = mode ?: "ar"
        // Only Arabic with arabicFast off or no ready Arabic ink model goes to HTR; every other
        // case uses the ink recognizer.
        val useInk = !(target == "ar" && (!arabicFast || !inkReady.contains("ar")))
        if (group.isEmpty() || (!useInk && !recognizer.available)) return
        // A non-Arabic language whose ink model isn't ready is dropped silently.
        if (target != "ar" && !inkReady.contains(target)) return
        busy = true
        val aspect = board.pageAspect
        val t0 = System.currentTimeMillis()
        worker.execute {
            var reading: ArabicReading? = null
            var engine = if (useInk) "ink" else "htr"
            var err: String? = null
            try {
                if (useInk) {
                    val cands = ink.read(target, group, aspect)
                    // Arabic takes the first candidate; other languages let WebText choose among
                    // them.
                    val text = if (target == "ar") cands.firstOrNull().orEmpty() else WebText.pick(cands)
                    // Ink gives no score, so confidence is 1.0 with candidates and 0.0 without; up
                    // to three others become alternatives.
                    reading = ArabicReading(text, if (cands.isEmpty()) 0.0 else 1.0,
                        cands.filter { it != text }.take(3))
                } else reading = recognizer.read(group, aspect, multi = true)
            } catch (e: Throwable) { err = e.javaClass.simpleName + ": " + e.message }
            // Ink failed → fall back to HTR once (Arabic only).
            if (reading == null && useInk && target == "ar" && recognizer.available) {
                engine = "htr"
                try { reading = recognizer.read(group, aspect, multi = true); err = null }
                catch (e: Throwable) { reading = null }
            }
            // Fix Arabic letter joining in the text and its alternatives.
            if (reading != null && target == "ar") {
                // Applying the fix can make alternatives equal, so they are de-duplicated
                // afterwards.
                reading = ArabicReading(
                    ArabicJoin.fix(reading.text), reading.confidence,
                    reading.alternatives.map { ArabicJoin.fix(it) }.distinct())
            }
            val r = reading
            val how = engine; val boom = err
            main.post {
                busy = false
                // Elapsed time covers both the worker and the wait for the main thread.
                val ms = System.currentTimeMillis() - t0
                // Don't lose strokes written during the recognition.
                if (pending.isNotEmpty()) main.postDelayed(idle, 400)
                // Empty or blank results leave the strokes in place.
                if (r == null || r.text.isBlank()) {
                    onResult?.invoke(if (boom != null) "error" else "empty",
                        "lang=$target ms=$ms strokes=${group.size} ${boom ?: ""}")
                    return@post
                }
                // The result is discarded if the note changed or any grouped stroke left the page
                // while reading.
                if (board.note != nb || !pg.objects.containsAll(group)) return@post
                val conf = String.format(Locale.ROOT, "%.2f", r.confidence)
                val report = "lang=$target engine=$how conf=$conf alts=${r.alternatives.size} ms=$ms strokes=${group.size} chars=${r.text.length}"
                // Low confidence and we have alternatives: let the user choose instead of
                // silently inserting garbage.
                if (r.confidence < 0.55 && r.alternatives.isNotEmpty()) {
                    // Only an HTR reading can fall here, since ink results report 0.0 only when
                    // there are no candidates.
                    onResult?.invoke("ask", report)
                    askWhich(pg, group, listOf(r.text) + r.alternatives, sample = target == "ar")
                } else {
                    replace(pg, group, r.text)
                    lastReplace = System.currentTimeMillis()
                    onResult?.invoke("auto", report)
                    // Keep teaching: record auto-accepted Arabic ink samples.
                    if (target == "ar") Samples.recordInk(
                        board.context, r.text, group, aspect, "auto", how)
                }
            }
        }
    }

    /**
     * Removes the grouped strokes and adds one text object sized and placed to fit the written
     * line.
     */
    private fun replace(pg: Page, group: List<StrokeObj>, text: String) {
        val b = box(group)
        val a = board.pageAspect
        // Box of the body strokes (at least 40% of the tallest stroke's height).
        val top = group.map { it.bounds()[3] }.sortedDescending().first()
        val bodyBox = box(group.filter { it.bounds()[3] >= top * 0.4f })
        // Auto size follows the written body height.
        val hPx = if (fixedSize > 0f) fixedSize else (bodyHeight(group) * 1080f / 0.85f).coerceIn(22f, 140f)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.DEFAULT }
        // Any character in the Arabic block counts as right-to-left.
        fun isRtl(s: String) = s.any { it >= '\u0600' && it < '\u0700' }
        // Maps a pixel size to a normalized width and height. Width is the text plus 24 px padding
        // over aspect × 1080, clamped to 0.04 to 1. Height is 1.45 × px / 1080, at least 0.05; 60
        // px gives about 0.081.
        val sizeOf = { px: Float ->
            paint.textSize = px
            val wN = (paint.measureText(text) + 24f) / (a * 1080f)
            (wN.coerceIn(0.04f, 1f)) to (px * 1.45f / 1080f).coerceAtLeast(0.05f)
        }
        // Existing single-line, unrotated, non-sticky texts are passed as lines to align with. The
        // last two arguments widen the range when the writing crosses the page top or bottom.
        val placement = TextPlace.place(
            b, bodyBox, hPx, isRtl(text), a,
            pg.objects.filterIsInstance<TextObj>()
                .filter { !it.sticky && it.rot == 0f && it.text.isNotBlank() && !it.text.contains('\n') }
                .map { TextPlace.Line(it.x, it.y, it.w, it.h, it.size, isRtl(it.text)) },
            sizeOf, 24f / (1080f * a), fixedSize > 0f,
            if (b[1] < 0f) -1f else 0f,
            if (b[1] + b[3] > 1f) 3f else 1f)
        // The final box is computed from the size TextPlace settled on.
        val (w, h) = sizeOf(placement.size)
        val sw = group.toSet()
        // One checkpoint is taken before the swap; the swap itself adds none, so removing strokes
        // and adding text count as a single step.
        pg.checkpoint()
        // The text takes the colour of the first stroke.
        pg.setNoCheckpoint(pg.objects.filter { it !in sw } + TextObj(text, placement.x, placement.y, w, h, group[0].color, placement.size))
        changed()
    }

    private fun askWhich(pg: Page, group: List<StrokeObj>, options: List<String>, sample: Boolean = false) {
        // Without a UI the top reading is inserted directly.
        val u = uiOrNull ?: run { replace(pg, group, options[0]); return }
        // Shows at most four distinct options, the first one highlighted, each laid out
        // right-to-left.
        u.dialog(Strings.t("notsure")) { body, dlg ->
            options.distinct().take(4).forEachIndexed { i, opt ->
                body.addView((u.rowButton(opt, null, i == 0) {
                    dlg.dismiss(); replace(pg, group, opt)
                    onResult?.invoke("pick", "index=$i")
                    if (sample) Samples.recordInk(board.context, opt, group, board.pageAspect, "chosen", "htr")
                } as LinearLayout).apply { layoutDirection = View.LAYOUT_DIRECTION_RTL })
            }
            // Keeping the ink closes the dialog and leaves the strokes untouched.
            body.addView(u.rowButton(Strings.t("keepink")) { dlg.dismiss(); onResult?.invoke("keepink", "") })
        }.show()
    }
}
