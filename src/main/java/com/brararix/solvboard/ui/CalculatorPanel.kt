/*
 * Shows a draggable calculator keypad panel that builds an expression string and evaluates it with
 * CalcEngine. Every key runs its action through key() and then update(), so the display and live
 * preview refresh after each tap. The expr buffer and the done and error flags are shared by
 * add(), equals() and update(), and they decide whether input continues or replaces the text.
 * onEval reports each "=" outcome to the owner.
 */
package com.brararix.solvboard.ui

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

/**
 * Calculator panel, draggable by its header and evaluated locally.
 * The typed expression is previewed as you type; "=" replaces it with the result.
 */
class CalculatorPanel(ctx: Context, private val ui: Ui, private val onClose: () -> Unit) :
    LinearLayout(ctx) {

    private val expr = StringBuilder()
    private val shown = ui.label("0", 8f, ui.text, true).apply {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        maxLines = 1
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        textDirection = View.TEXT_DIRECTION_LTR
    }
    private val result = ui.label("", 4.5f, ui.sub).apply {
        gravity = Gravity.END
        maxLines = 1
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        textDirection = View.TEXT_DIRECTION_LTR
    }
    private var degrees = true
    private var done = false            // last key was "=" → show result, next digit starts fresh
    /**
     * Set when "=" fails. The update() that runs right after clears it and leaves the error text
     * in result instead of overwriting it with a preview.
     */
    private var error = false
    private var last = 0.0
    private val degT: Ui.Tile

    /** Called after "=": true with an empty string on success, false with the failing input on error. */
    var onEval: ((ok: Boolean, input: String) -> Unit)? = null

    init {
        orientation = VERTICAL
        layoutDirection = View.LAYOUT_DIRECTION_LTR  // keep operators and digits left-to-right
        background = ui.round(Color.argb(245, 28, 40, 64), 4f)
        setPadding(ui.mm(2f), ui.mm(1f), ui.mm(2f), ui.mm(2f))

        // Header: drag handle + close
        addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(ui.mm(1f), ui.mm(1f), ui.mm(1f), ui.mm(1f))
            addView(ui.label("≡  ${Strings.t("calculator")}", 4.6f, ui.sub),
                LayoutParams(0, -2, 1f))
            addView(ui.tile("✕") { onClose() }.apply {
                minimumWidth = ui.mm(12f); minimumHeight = ui.mm(10f)
            }, ui.lp(weight = 0f))
            // dragging the panel by its handle
            val panel = this@CalculatorPanel
            var dx = 0f; var dy = 0f
            setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    // Stores the offset between the panel and the finger, so the panel follows the
                    // finger without jumping to it.
                    MotionEvent.ACTION_DOWN -> { dx = panel.x - e.rawX; dy = panel.y - e.rawY }
                    MotionEvent.ACTION_MOVE -> {
                        val pw = (panel.parent as? View)?.width ?: panel.width
                        val ph = (panel.parent as? View)?.height ?: panel.height
                        // The new position is clamped with coerceIn, using bounds derived from the
                        // parent's size and from the 30 mm and 16 mm margins. x and y are positions
                        // in the parent, so the layout offset is not part of the bounds.
                        panel.x = (e.rawX + dx).coerceIn(
                            (ui.mm(30f) - panel.width).toFloat(),
                            (pw - ui.mm(30f)).toFloat())
                        panel.y = (e.rawY + dy).coerceIn(0f, (ph - ui.mm(16f)).toFloat())
                    }
                }; true
            }
        })
        addView(shown, LayoutParams(-1, ui.mm(14f)).apply { setMargins(ui.mm(1f), 0, ui.mm(2f), 0) })
        addView(result, LayoutParams(-1, ui.mm(7f)).apply { setMargins(ui.mm(1f), 0, ui.mm(2f), ui.mm(1f)) })

        // Keypad
        degT = key("DEG", { degrees = !degrees; degT.glyphView.text = if (degrees) "DEG" else "RAD" })
        row(
            degT,
            key("(", { add("(") }), key(")", { add(")") }), key("⌫", { back() }), key("C", { clear() }),
        )
        row(fn("sin"), num("7"), num("8"), num("9"), num("÷"))
        row(fn("cos"), num("4"), num("5"), num("6"), num("×"))
        row(fn("tan"), num("1"), num("2"), num("3"), num("−"))
        row(fn("√", "sqrt("), num("0"), num("."), key("=", { equals() }, accent = true), num("+"))
        row(
            key("π", { add("π") }), key("e", { add("e") }), num("^"), key("x²", { add("²") }),
            fn("ln"),
        )
        row(
            fn("log"), key("1/x", { add("1÷(") }), key("%", { add("%") }),
            key("Ans", { add(CalcEngine.format(last)) }), key("!", { add("!") }),
        )
        update()
    }

    /**
     * Every key runs its action and then update(), so a display refresh always follows the state
     * change.
     */
    private fun key(t: String, tap: () -> Unit, accent: Boolean = false) = ui.tile(t) {
        tap(); update()
    }.apply {
        glyphView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.sp(5.6f))
        minimumWidth = ui.mm(16f); minimumHeight = ui.mm(14f)
        if (accent) on = true
    }
    private fun num(t: String) = key(t, { add(t) })
    private fun fn(label: String, insert: String = "$label(") = key(label, { add(insert) })

    private fun row(vararg v: View) {
        addView(LinearLayout(context).apply {
            orientation = HORIZONTAL
            v.forEach { addView(it, LayoutParams(0, -2, 1f).apply {
                setMargins(ui.mm(0.6f), ui.mm(0.6f), ui.mm(0.6f), ui.mm(0.6f)) }) }
        })
    }

    private fun add(s: String) {
        // After "=", input that starts a new operand (a digit, dot, letter, "(" or π) replaces the
        // result. An operator continues from it instead: a result of 5 followed by "+2" gives
        // "5+2".
        if (done) {
            done = false
            if (s.first().isDigit() || "." == s || s[0].isLetter() || s == "(" || s == "π") expr.clear()
        }
        expr.append(s)
    }
    private fun back() { if (expr.isNotEmpty()) { expr.setLength(expr.length - 1); done = false } }
    private fun clear() { expr.setLength(0); done = false }
    /**
     * Counts unclosed '(' and never goes below zero, so surplus ')' lead to nothing being
     * appended.
     */
    private fun openBrackets(): Int = (expr.count { it == '(' } - expr.count { it == ')' }).coerceAtLeast(0)

    private fun equals() {
        if (expr.isEmpty()) return
        // Missing ')' are appended to expr itself before evaluating, so "sin(30" becomes "sin(30)"
        // and stays that way even if evaluation fails.
        repeat(openBrackets()) { expr.append(')') }
        try {
            last = CalcEngine.eval(expr.toString(), degrees)
            val out = CalcEngine.format(last)
            // The formatted result replaces the expression, so the next operator key chains onto
            // it.
            expr.setLength(0); expr.append(out); done = true
            onEval?.invoke(true, "")
        } catch (e: Exception) {
            result.text = Strings.t("calcerror"); error = true
            onEval?.invoke(false, expr.toString())
        }
    }

    private fun update() {
        // Right after a failed "=", shows the expression but keeps the error text in result.
        if (error) { error = false; shown.text = expr.toString(); return }
        if (expr.isEmpty()) { shown.text = "0"; result.text = ""; return }
        shown.text = expr.toString()
        result.text = if (done) "" else {
            // The live preview evaluates with brackets closed only in the string passed to eval,
            // leaving expr unchanged. Any parse or math error just blanks the preview.
            try { "= " + CalcEngine.format(CalcEngine.eval(expr.toString() + ")".repeat(openBrackets()), degrees)) }
            catch (e: Exception) { "" }
        }
    }
}
