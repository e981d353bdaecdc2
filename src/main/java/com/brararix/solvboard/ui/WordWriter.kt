/*
 * Runs a dialog that shows shuffled prompt words one at a time, lets the user handwrite each word
 * on a drawing pad, and passes the size-relative strokes with the word to Samples.record. show
 * builds the layout and keeps the local state (the shuffled list, index and saved count) that the
 * nested nextWord function and the tile handlers capture and share. Pad collects touch points per
 * pointer into finished strokes, which the save tile reads and nextWord then clears. When the
 * dialog closes after at least one save, Samples.uploadLater is called.
 */
package com.brararix.solvboard.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.ai.Samples

class WordWriter(private val ctx: Context, private val ui: Ui) {
    fun show() {
        // Each call to show gets a new order, and index is always taken modulo the size, so the
        // words repeat after the last one.
        val words = Samples.WORDS.shuffled()
        var index = 0
        var saved = 0
        val dialog = Dialog(ctx, android.R.style.Theme_Material_Dialog_NoActionBar)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.mm(5f), ui.mm(4f), ui.mm(5f), ui.mm(4f))
            background = ui.round(ui.bgPanel, 4f)
        }
        val head = ui.label("${Strings.t("writewords")}  ·  ${Strings.t("writewordshint")}", 4.2f, ui.sub)
        val prompt = ui.label("", 14f, ui.text, true).apply {
            gravity = Gravity.CENTER
            textDirection = View.TEXT_DIRECTION_RTL
        }
        val progress = ui.label("", 4f, ui.sub).apply { gravity = Gravity.CENTER }
        val pad = Pad(ctx)
        root.addView(head)
        root.addView(prompt)
        root.addView(progress)
        // A height of 0 with weight 1 lets the pad fill whatever vertical space the other rows
        // leave.
        root.addView(pad, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            setMargins(0, ui.mm(2f), 0, ui.mm(2f))
        })
        // Shows the word at index modulo the list size (with 10 words, index 12 shows the third
        // word), refreshes the counts and empties the pad so each word starts blank.
        fun nextWord() {
            prompt.text = words[index % words.size]
            progress.text = "✓ $saved  ·  ${Strings.t("wordssaved")}  ·  ${Samples.pending(ctx) + Samples.sent(ctx)}"
            pad.clear()
        }
        val row = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            addView(ui.tile("⌫", Strings.t("clear")) { pad.clear() }, ui.lp())
            addView(ui.tile("⤼", Strings.t("skip")) { index++; nextWord() }, ui.lp())
            addView(ui.tile("✓", Strings.t("nextword")) {
                // A save with no finished strokes does nothing, and strokes whose finger is still
                // down are not included.
                if (pad.strokes.isEmpty()) return@tile
                val w = pad.width.toFloat(); val h = pad.height.toFloat()
                val word = words[index % words.size]
                // Points are stored relative to the pad's size
                val nx = pad.strokes.map { s -> s.map { floatArrayOf(it[0] / w, it[1] / h) } }
                Samples.record(ctx, word, nx, w / h, "prompted", "prompt")
                // Both counters advance before nextWord, so the next prompt and the new count
                // appear together.
                saved++; index++
                Telemetry.use("samples.word")
                nextWord()
            }.apply { on = true }, ui.lp())
            addView(ui.tile("✕", Strings.t("close")) {
                if (saved > 0) Samples.uploadLater(ctx)
                dialog.dismiss()
            }, ui.lp())
        }
        root.addView(row)
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setOnShowListener {
            val dm = ctx.resources.displayMetrics
            // The window size is set once the dialog is shown: 80% of the display width and 85% of
            // its height.
            dialog.window?.setLayout((dm.widthPixels * 0.8f).toInt(), (dm.heightPixels * 0.85f).toInt())
        }
        dialog.setOnDismissListener { if (saved > 0) Samples.uploadLater(ctx) }
        nextWord()
        dialog.show()
    }

    internal open class Pad(ctx: Context) : View(ctx) {
        /**
         * Finished strokes in drawing order, each a list of [x, y] pairs in view pixels.
         */
        val strokes = ArrayList<ArrayList<FloatArray>>()
        /**
         * Unfinished strokes keyed by pointer id, so several fingers can draw at once.
         */
        protected val live = HashMap<Int, ArrayList<FloatArray>>()
        private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        }
        private val guide = Paint().apply { color = Color.argb(60, 255, 255, 255); strokeWidth = 2f }
        override fun onDraw(c: Canvas) {
            c.drawColor(Color.rgb(13, 51, 17))
            c.drawLine(0f, height * 0.62f, width.toFloat(), height * 0.62f, guide)
            // The line width scales with the pad height, so an 800 px pad draws 10 px lines.
            ink.strokeWidth = height / 80f
            for (s in strokes + live.values) {
                // A stroke with a single point, such as a tap, is drawn as a dot.
                if (s.size < 2) { s.firstOrNull()?.let { c.drawPoint(it[0], it[1], ink) }; continue }
                val p = Path(); p.moveTo(s[0][0], s[0][1])
                for (i in 1 until s.size) p.lineTo(s[i][0], s[i][1])
                c.drawPath(p, ink)
            }
        }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    val i = e.actionIndex
                    // The stroke is keyed by pointer id rather than index, because indices shift
                    // when other pointers lift.
                    live[e.getPointerId(i)] = arrayListOf(floatArrayOf(e.getX(i), e.getY(i)))
                }
                MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) live[e.getPointerId(i)]?.let { s ->
                    for (k in 0 until e.historySize) s.add(floatArrayOf(e.getHistoricalX(i, k), e.getHistoricalY(i, k)))
                    s.add(floatArrayOf(e.getX(i), e.getY(i)))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> live.remove(e.getPointerId(e.actionIndex))?.let { strokes.add(it) }
                // A cancel drops the unfinished strokes but keeps the finished ones.
                MotionEvent.ACTION_CANCEL -> live.clear()
            }
            // Returning true keeps the rest of the gesture coming to this view.
            invalidate(); return true
        }
        fun clear() { strokes.clear(); live.clear(); invalidate() }
    }
}
