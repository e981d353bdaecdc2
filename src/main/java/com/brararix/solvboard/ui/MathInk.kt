package com.brararix.solvboard.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.text.TextPaint
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.ai.InkRecognizer
import com.brararix.solvboard.board.BoardView
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.concurrent.ExecutorService
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Bridges hand-written maths to [CalcEngine]: after a pause the latest pen strokes are checked
 * for an equals sign or the bar under a column sum. The ink is read with [InkRecognizer], the
 * readings are evaluated, and a "calculate" chip is shown next to them; tapping it writes the
 * answer onto the page as a text object.
 */
class MathInk(
    private val board: BoardView,
    private val ink: InkRecognizer,
    private val worker: ExecutorService,
    private val main: Handler,
    private val host: FrameLayout,
    private val ui: Ui,
    private val active: () -> Boolean,
) {
    /** Called with a telemetry key — never the expression or the result. */
    var onResult: ((String, String) -> Unit)? = null

    /** Degrees vs radians for the trig functions. */
    var degrees: Boolean = true

    private val pause = 600L
    private var page: Page? = null
    private val recent = ArrayList<StrokeObj>()
    private var chip: TextView? = null

    /** Waits until the pen is lifted before looking at the ink. */
    private val look: Runnable = Runnable {
        if (board.inking) main.postDelayed(lookAgain, 250) else look()
    }
    private val lookAgain = Runnable { main.post(look) }
    private val hide = Runnable { hideChip() }

    fun strokeCommitted(s: StrokeObj) {
        hideChip()
        if (!active() || s.tool != Tool.Pen || s.fromTool) return
        if (page !== board.page) { recent.clear(); page = board.page }
        recent.add(s)
        // Only recent ink participates.
        while (recent.size > 2) recent.removeAt(0)
        main.removeCallbacks(look)
        main.removeCallbacks(lookAgain)
        main.postDelayed(look, pause)
    }

    fun hideChip() {
        main.removeCallbacks(hide)
        chip?.let { host.removeView(it) }
        chip = null
    }

    // ── Bounds in page aspect space ──

    private class Box(val x0: Float, val y0: Float, val x1: Float, val y1: Float) {
        val cx get() = (x0 + x1) / 2
        val cy get() = (y0 + y1) / 2
        val w get() = x1 - x0
        val h get() = y1 - y0
        operator fun plus(o: Box) = Box(min(x0, o.x0), min(y0, o.y0), max(x1, o.x1), max(y1, o.y1))
    }

    private fun box(s: StrokeObj): Box {
        val b = s.bounds()
        val a = board.pageAspect
        return Box(b[0] * a, b[1], (b[0] + b[2]) * a, b[1] + b[3])
    }

    private fun box(l: List<StrokeObj>) = l.map(::box).reduce { acc, b -> acc + b }

    /** A minus sign, equals-bar or fraction line: long and thin. */
    private fun flat(b: Box) = b.w > 0.012f && b.h < b.w * 0.35f

    /** Two flat strokes one over the other start an equation, a single flat stroke a column sum. */
    private fun look() {
        val p = board.page
        if (p !== page || recent.isEmpty()) return
        val strokes = p.objects.filterIsInstance<StrokeObj>()
            .filter { it.tool == Tool.Pen && !it.fromTool && it.points.isNotEmpty() }
        val last = recent.last()
        if (last !in strokes) return
        val b = box(last)
        if (!flat(b)) return
        // An equals sign: two long, thin bars of similar width, one over the other.
        val second = recent.getOrNull(recent.size - 2)
        if (second != null && second in strokes && flat(box(second)) && equals(box(second), b)) {
            equation(p, strokes, listOf(second, last))
            return
        }
        column(p, strokes, last)
    }

    private fun equals(a: Box, b: Box): Boolean {
        if (a.w / b.w < 0.4f || a.w / b.w > 2.5f) return false
        if (min(a.x1, b.x1) - max(a.x0, b.x0) < min(a.w, b.w) * 0.5f) return false
        val gap = abs(a.cy - b.cy)
        return gap > max(a.h, b.h) * 0.6f && gap < max(a.w, b.w) * 1.2f
    }

    /**
     * One expression left of an equals sign: its strokes are split into runs on the main line
     * and raised runs (exponents), read, evaluated and offered behind the sign.
     */
    private fun equation(p: Page, pen: List<StrokeObj>, eq: List<StrokeObj>) {
        val b = box(eq)
        // Only strokes level with the sign and left of it take part, gathered from right to
        // left until the gap to the next one grows too wide.
        var span = max(b.w * 1.1f, b.h * 1.6f)
        val band = b.cy.let { cy -> pen.minus(eq.toSet()).map { s -> s to box(s) }
            .filter { it.second.x1 <= b.x0 + b.w * 0.3f
                && it.second.y1 >= cy - span * 1.1f && it.second.y0 <= cy + span * 1.1f
                && it.second.h < span * 3 }
            .sortedByDescending { it.second.x1 } }
        val parts = ArrayList<StrokeObj>()
        var left = b.x0
        for ((s, bb) in band) {
            if (left - bb.x1 > span * 1.6f) break
            parts.add(s)
            left = min(left, bb.x0)
            // The reach follows the median height of the strokes gathered so far.
            val hs = parts.map { box(it).h }.filter { it > 0.004f }.sorted()
            if (hs.size >= 2) span = max(hs[hs.size / 2] * 1.2f, b.w * 0.6f)
        }
        if (parts.isEmpty()) return
        val order = p.objects.withIndex().associate { (i, o) -> o.id to i }
        parts.sortBy { order[it.id] ?: 0 }
        val body = body(parts)
        val runs = runs(parts, body)
        read(runs, {
            Telemetry.use("math.seen", "")
        }) { expr ->
            val text = fmt(CalcEngine.eval(expr, degrees))
            showChip(b.cx, min(b.y0, box(parts).y0) - body.h * 0.15f, true) {
                write(p, text, b.x1 + body.h * 0.35f, body.y1, body.h, false)
                onResult?.invoke("math.eq", "runs=${runs.size}")
            }
        }
    }

    /** The main line of the expression: median top and bottom of its tall strokes, flat ones left out. */
    private fun body(parts: List<StrokeObj>): Box {
        val boxes = parts.map { box(it) }
        val src = boxes.filterNot { flat(it) }.ifEmpty { boxes }
        val tallest = src.maxOf { it.h }
        val tall = src.filter { it.h >= tallest * 0.45f }
        val top = tall.map { it.y0 }.sorted()
        val bot = tall.map { it.y1 }.sorted()
        return Box(src.minOf { it.x0 }, top[top.size / 2], src.maxOf { it.x1 }, bot[bot.size / 2])
    }

    private fun runs(parts: List<StrokeObj>, body: Box): List<Pair<List<StrokeObj>, Boolean>> {
        val digit = max(body.h, 0.005f)
        val row = parts.sortedBy { box(it).cx }
        val out = ArrayList<Pair<ArrayList<StrokeObj>, Boolean>>()
        for (s in row) {
            // The first run is never raised.
            val raised = raised(body, digit, box(s)) && out.isNotEmpty()
            if (out.isEmpty() || out.last().second != raised) out.add(ArrayList<StrokeObj>() to raised)
            out.last().first.add(s)
        }
        // Each run's strokes go back into the order they were given in.
        val order = parts.withIndex().associate { it.value.id to it.index }
        return out.map { (r, raised) -> r.sortedBy { order[it.id] ?: 0 } to raised }
    }

    private fun raised(body: Box, digit: Float, b: Box) = b.y1 < body.y0 + digit * 0.45f
        && b.h < digit * 0.8f && b.h > digit * 0.12f && b.w < b.h * 2.2f

    /**
     * Reads every run off the main thread and hands the first combination of readings that
     * evaluates to [ok]; raised runs are wrapped as exponents.
     */
    private fun read(runs: List<Pair<List<StrokeObj>, Boolean>>, seen: () -> Unit, ok: (String) -> Unit) {
        val aspect = board.pageAspect
        val snapshot = board.page
        val asked = System.currentTimeMillis()
        worker.execute {
            val alternatives = try {
                runs.map { (parts, raised) ->
                    ink.read("", parts, aspect)
                        .map { norm(it) }.filter { it.isNotEmpty() }
                        .distinct().take(4)
                        .map { if (raised) "^($it)" else it }
                }
            } catch (e: Throwable) {
                main.post { onResult?.invoke("math.error", e.javaClass.simpleName) }
                return@execute
            }
            // A run without any reading leaves nothing to combine.
            val reading = if (alternatives.any { it.isEmpty() }) null else firstWorking(alternatives, 0, "")
            main.post {
                if (board.page !== snapshot) return@post
                reading ?: run {
                    onResult?.invoke("math.none", "${System.currentTimeMillis() - asked}")
                    return@post
                }
                seen()
                try { ok(reading) } catch (e: Exception) {}
            }
        }
    }

    /** The first combination, in run order, that evaluates. */
    private fun firstWorking(runs: List<List<String>>, i: Int, acc: String): String? {
        if (i == runs.size) return acc.takeIf { works(it) }
        for (part in runs[i]) firstWorking(runs, i + 1, acc + part)?.let { return it }
        return null
    }

    /** True when the expression has a marked character or a letter and evaluates to a number. */
    private fun works(expr: String): Boolean = try {
        expr.any { it in "" || it.isLetter() } && !CalcEngine.eval(expr, degrees).isNaN()
    } catch (e: Exception) { false }

    /**
     * Tidies a raw reading: drops spaces, unifies dashes and operator signs, and turns i, l, |
     * and o beside digits into 1 and 0, and x between close neighbours into ×.
     */
    private fun norm(raw: String): String {
        val cs = raw.replace(" ", "").replace("TT", "").replace("", "").replace("", "")
            .replace("", "").lowercase()
            .replace("", "")
            .replace('−', '-') // minus sign
            .replace('–', '-').replace('—', '-') // en/em dash
            .replace(',', '.') // decimal comma
            .replace('·', '×') // middle dot as multiplication
            .replace('*', '×')
            .replace(':', '÷')
            .replace("", "sqrt")
            .replace("", "^3")
            .trimEnd(*charArrayOf())
            .toCharArray()
        fun inDecimal(c: CharArray, at: Int) = (at in c.indices && (c[at].isDigit() || c[at] == '.'))
        for (i in cs.indices) {
            val decimal = inDecimal(cs, i - 1) || inDecimal(cs, i + 1)
            when (cs[i]) {
                'i', 'l', '|' -> { if (decimal || cs.size == 1) cs[i] = '1' }
                'o' -> if (decimal) cs[i] = '0'
                'x' -> { // a multiplication only with close neighbours on both sides
                    fun close(at: Int) = inDecimal(cs, at) || (at in cs.indices && cs[at] in "")
                    if (close(i - 1) && close(i + 1)) cs[i] = '×' }
            }
        }
        return String(cs)
    }

    /** At most four decimals and no -0; very large and very small values go to CalcEngine.format. */
    private fun fmt(v: Double): String {
        if (v.isNaN() || v.isInfinite()) throw ArithmeticException("not a number")
        if (abs(v) != 0.0 && (abs(v) >= 1e12 || abs(v) < 1e-4)) return CalcEngine.format(v)
        return BigDecimal(v).setScale(4, RoundingMode.HALF_UP)
            .stripTrailingZeros().toPlainString().let { if (it == "-0") "0" else it }
    }

    // ── Vertical addition ───────────────────────────────────────────────────────────────

    /**
     * A column sum: rows of figures stacked above a single bar are read row by row, joined with
     * their signs and evaluated; the answer is offered below the bar, aligned to the right edge.
     */
    private fun column(p: Page, pen: List<StrokeObj>, line: StrokeObj) {
        val b = box(line)
        if (b.w < 0.04f) return
        val around = pen.minus(line).map { it to box(it) }.filter {
            it.second.cx > b.x0 - b.w * 0.3f && it.second.cx < b.x1 + b.w * 0.15f &&
            it.second.y1 <= b.cy + 0.004f && it.second.y0 > b.cy - b.w * 2.5f
        }
        if (around.size < 2) return
        val digit = around.map { it.second.h }.filter { it > 0.006f && it < b.w }.sorted()
            .let { h -> if (h.isEmpty()) return; h[h.size / 2] }
        val rows = ArrayList<ArrayList<Pair<StrokeObj, Box>>>()
        for (e in around.sortedBy { it.second.cy }) {
            val r = rows.lastOrNull()
            if (r != null && e.second.cy - r.map { it.second.cy }.average() < digit * 0.55f) r += e
            else rows += arrayListOf(e)
        }
        // Rows are taken upward from the bar while the gaps stay small, at most eight of them.
        val lines = ArrayList<List<Pair<StrokeObj, Box>>>()
        var reach = b.cy
        for (r in rows.reversed()) {
            val rowBox = r.map { it.second }.reduce { a, c -> a + c }
            if (reach - rowBox.y1 > digit * 1.3f || lines.size == 8) break
            lines.add(0, r)
            reach = rowBox.y0
        }
        if (lines.size < 2) return
        val order = p.objects.withIndex().associate { (i, o) -> o.id to i }
        val groups = lines.map { r -> r.map { it.first }.sortedBy { order[it.id] ?: 0 } }
        val right = lines.flatten().maxOf { it.second.x1 }
        val aspect = board.pageAspect
        val snapshot = board.page
        worker.execute {
            val texts = try {
                groups.map { g ->
                    ink.read("", g, aspect).map { norm(it) }.firstOrNull { it.matches(Regex("")) }
                }
            } catch (e: Throwable) { null }
            main.post { finishColumn(p, snapshot, texts, right, digit, b, lines) }
        }
    }

    private fun finishColumn(p: Page, snapshot: Page, texts: List<String?>?, right: Float, digit: Float, b: Box, lines: List<List<Pair<StrokeObj, Box>>>) {
        if (board.page !== snapshot || texts == null || texts.any { it == null }) return
        val ts = texts.filterNotNull()
        // A row without a sign of its own takes the first sign found on the rows below the
        // first one, or '+'.
        val signs = ts.map { t -> t.first().takeIf { it in "" } }
        val ops = signs.drop(1).firstOrNull { it != null } ?: '+'
        val expr = ts.mapIndexed { i, t ->
            val body = t.trimStart(*charArrayOf())
            if (i == 0) (if (ts[0].startsWith("-")) "-" else "") + body else (signs[i] ?: ops) + body
        }.joinToString("")
        val value = try { CalcEngine.eval(expr, degrees) } catch (e: Exception) { return }
        val result = fmt(value)
        Telemetry.use("math.seen", "column")
        showChip(right - digit * 0.5f, b.y1 + digit * 0.3f, above = false) {
            write(p, result, right, b.y1 + digit * 0.25f + digit, digit, rightEdge = true)
            onResult?.invoke("math.column", "rows=${lines.size}")
        }
    }

    // ── Chip and result ──────────────────────────────────────────────────────────────────

    private fun showChip(x: Float, y: Float, above: Boolean, tap: () -> Unit) {
        hideChip()
        val pr = board.pageRect()
        val aspect = board.pageAspect
        val chip = TextView(host.context).apply {
            text = "" + Strings.t("calculate")
            setTextColor(Color.rgb(30, 40, 60))
            typeface = Typeface.DEFAULT_BOLD
            setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.mm(5f).toFloat())
            gravity = Gravity.CENTER
            setPadding(ui.mm(5f), ui.mm(2.4f), ui.mm(5f), ui.mm(2.4f))
            background = ui.pressable(Color.WHITE, 8f)
            elevation = ui.mm(1f).toFloat()
            setOnClickListener { hideChip(); Sounds.click(); tap() }
        }
        chip.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val cx = pr.left + x / aspect * pr.width() - chip.measuredWidth / 2f
        val cy = pr.top + y * pr.height() - if (above) chip.measuredHeight.toFloat() else 0f
        host.addView(chip, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.LEFT).apply {
            leftMargin = cx.toInt().coerceIn(0, max(0, host.width - chip.measuredWidth))
            topMargin = cy.toInt().coerceIn(0, max(0, host.height - chip.measuredHeight))
        })
        this.chip = chip
        main.postDelayed(hide, 12_000)
    }

    /** Adds the answer as a text object sized to the handwriting next to it. */
    private fun write(p: Page, text: String, x: Float, y: Float, high: Float, rightEdge: Boolean) {
        // The page may have changed since the question was asked.
        if (board.page !== p) return
        val aspect = board.pageAspect
        val size = (high * 1080f / 0.72f).coerceIn(20f, 220f)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = Typeface.DEFAULT
        }
        val fm = paint.fontMetrics
        val w = (paint.measureText(text) + 12f) / (aspect * 1080f)
        val h = (fm.bottom - fm.top) / 1080f
        val left = if (rightEdge) x / aspect - w else x / aspect
        board.addObject(TextObj(text, left.coerceIn(0f, 1f - w),
            y + fm.top / 1080f, w, h, ANSWER, size), false)
    }

    companion object {
        /** The colour of written answers. */
        val ANSWER = Color.rgb(40, 130, 255)
    }
}
