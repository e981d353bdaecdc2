/*
 * Builds the app's Android views in code, with every size given in millimetres and scaled by
 * pxPerMm, colors from a fixed palette, and rounded, ripple-pressed backgrounds. Tiles and menu
 * rows play Sounds.click before running their callback. dialog wraps a body filled by the caller
 * in a scrolling panel with a close tile. stepper combines tiles with dialog to edit an integer
 * kept in a range, and all of its handlers share one captured current value.
 */
package com.brararix.solvboard.ui

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Widget factory: every size is in millimeters converted with the
 * configured pixels-per-millimeter. Tiles get rounded backgrounds,
 * a ripple, and a subtle shadow.
 */
class Ui(val ctx: Context, val pxPerMm: Float) {

    /**
     * Truncates toward zero, so pxPerMm 6.3 and 17 mm gives 107.1, stored as 107; small values can
     * reach 0, as 0.35 mm at pxPerMm 2 gives 0.
     */
    fun mm(v: Float): Int = (v * pxPerMm).toInt()
    /**
     * Returns raw pixels as a Float; callers pass it with COMPLEX_UNIT_PX, so text size follows
     * millimetres and ignores the user's font scale.
     */
    fun sp(mmSize: Float): Float = mmSize * pxPerMm

    val bgPanel = Color.argb(242, 16, 35, 31)
    val tile = Color.rgb(31, 59, 54)
    val accent = Color.rgb(25, 137, 126)
    val text = Color.rgb(248, 250, 247)
    val sub = Color.rgb(188, 205, 198)
    /** Dimmer than sub, for text that should recede. */
    val muted = Color.rgb(132, 152, 145)
    /** Small text size in millimetres, as used for row subtitles. */
    val sm = 3.4f

    /**
     * Each call creates a new drawable, so no two views share drawable state; the stroke width of
     * 1 is raw pixels, not millimetres.
     */
    fun round(color: Int, radiusMm: Float = 3f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            setStroke(1, Color.argb(105, 126, 174, 158))
            cornerRadius = radiusMm * pxPerMm
        }

    /**
     * The ripple color is drawn over round(color), and the mask keeps it inside the same rounded
     * rectangle; only the mask's alpha matters, not its white.
     */
    fun pressable(color: Int, radiusMm: Float = 3f): RippleDrawable {
        val mask = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = radiusMm * pxPerMm
        }
        return RippleDrawable(ColorStateList.valueOf(Color.argb(72, 238, 196, 112)),
            round(color, radiusMm), mask)
    }

    fun label(
        t: String,
        size: Float = 5f,
        color: Int = text,
        bold: Boolean = false
    ): TextView = TextView(ctx).apply {
        text = t
        setTextColor(color)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(size))
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER_VERTICAL
    }

    fun tile(glyph: String, caption: String = "", onTap: () -> Unit): Tile =
        Tile(this, glyph, caption, onTap)

    class Tile(
        val ui: Ui,
        glyph: String,
        caption: String,
        val onTap: () -> Unit
    ) : LinearLayout(ui.ctx) {

        // captionView is built even when caption is empty, so dialog can restyle it, but init adds
        // it to the layout only when text exists.
        val glyphView = ui.label(glyph, 7f).apply {
            gravity = Gravity.CENTER
        }
        val captionView = ui.label(caption, 3.2f, ui.sub).apply {
            gravity = Gravity.CENTER
            maxLines = 1
        }

        // The setter replaces the whole background with a new ripple; init sets the off background
        // directly, because setting the field's initial value does not run the setter.
        var on = false
            set(v) {
                field = v
                background = ui.pressable(if (v) ui.accent else ui.tile)
            }

        init {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            minimumWidth = ui.mm(17f)
            minimumHeight = ui.mm(17f)
            setPadding(ui.mm(2f), ui.mm(1f), ui.mm(2f), ui.mm(1f))
            addView(glyphView)
            if (caption.isNotEmpty()) addView(captionView)
            background = ui.pressable(ui.tile)
            elevation = ui.mm(0.35f).toFloat()
            isClickable = true
            // The sound plays before onTap, so it is heard even if the callback dismisses a dialog
            // or throws.
            setOnClickListener {
                Sounds.click()
                onTap()
            }
        }
    }

    fun lp(
        w: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        h: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
        m: Float = 1f,
        weight: Float = 0f
    ): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(w, h, weight).apply {
            // The same margin m is applied on all four sides; for example, the default 1 mm at
            // pxPerMm 10 gives 10 px.
            setMargins(mm(m), mm(m), mm(m), mm(m))
        }

    fun row(vararg v: View): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        v.forEach { addView(it) }
    }

    /**
     * build receives the inner body and the dialog, so added content can dismiss it; the body is
     * filled before it is placed in the ScrollView.
     */
    fun dialog(title: String, build: (LinearLayout, Dialog) -> Unit): Dialog {
        val dlg = Dialog(ctx, android.R.style.Theme_Material_Dialog_NoActionBar)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(mm(5f), mm(4f), mm(5f), mm(4f))
            background = round(bgPanel, 4f)
            elevation = mm(0.7f).toFloat()
        }
        box.addView(label(title, 6f, text, true).apply {
            setPadding(0, 0, 0, mm(3f))
        })
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        build(body, dlg)
        val scroll = ScrollView(ctx).apply { addView(body) }
        // Height 0 with weight 1 lets the scroll area take only the space left between the title
        // and the close tile, so the close tile stays visible when the height is capped.
        box.addView(
            scroll,
            LinearLayout.LayoutParams(
                -1,
                0,
                1f
            )
        )
        box.addView(
            tile("", Strings.t("close")) { dlg.dismiss() }.also {
                it.glyphView.visibility = View.GONE
                it.captionView.textSize = 5f
                // Resizes the caption from 3.2 mm to 5 mm in pixels, so the close label reads as a
                // button.
                it.captionView.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    sp(5f)
                )
                it.captionView.setTextColor(text)
            },
            LinearLayout.LayoutParams(
                -1,
                mm(15f)
            ).apply { topMargin = mm(3f) }
        )
        dlg.setContentView(box)
        // A transparent window background leaves only the rounded box visible.
        dlg.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Sizing waits until the dialog shows: width is min(130 mm, screen width minus 10 mm),
        // e.g. min(1300, 1080 - 100) = 980 at pxPerMm 10. After layout, box.post caps the height
        // at 86% of the screen, e.g. 2064 px of 2400.
        dlg.setOnShowListener {
            val desired = Math.min(mm(130f), ctx.resources.displayMetrics.widthPixels - mm(10f))
            val maxDialogHeight =
                (ctx.resources.displayMetrics.heightPixels * 0.86).toInt()
            dlg.window?.setLayout(desired, ViewGroup.LayoutParams.WRAP_CONTENT)
            box.post {
                if (box.height > maxDialogHeight) {
                    dlg.window?.setLayout(desired, maxDialogHeight)
                }
            }
        }
        return dlg
    }

    /** Menu row: title, optional subtitle, selection accent. */
    fun rowButton(
        t: String,
        sub: String? = "",
        primary: Boolean = false,
        onTap: () -> Unit
    ): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        minimumHeight = mm(15f)
        setPadding(mm(4f), mm(2f), mm(4f), mm(2f))
        background = pressable(if (primary) accent else tile)
        elevation = mm(0.35f).toFloat()
        addView(label(t, 5f))
        if (!sub.isNullOrEmpty()) {
            addView(label(sub, sm, if (primary) Color.WHITE else this@Ui.sub, false))
        }
        isClickable = true
        setOnClickListener {
            Sounds.click()
            onTap()
        }
        // Means MATCH_PARENT width, WRAP_CONTENT height and 1 mm margins, set on the view so a
        // later addView without params keeps them.
        layoutParams = lp(-1, -2, 1f)
    }

    fun stepper(
        title: String,
        value: Int,
        min: Int,
        max: Int,
        step: Int,
        fmt: (Int) -> String = { it.toString() },
        onChange: (Int) -> Unit
    ): View {
        val valueView = label(fmt(value), 5f, text, true).apply {
            gravity = Gravity.CENTER
            minimumWidth = mm(22f)
        }
        // cur is shared by the typed-entry dialog, dec and inc; it starts at value and changes
        // only through these handlers.
        var cur = value
        // Tapping the value opens a dialog to type an exact number.
        valueView.setOnClickListener {
            val edit = EditText(ctx).apply {
                setText(cur.toString())
                inputType = android.text.InputType.TYPE_CLASS_NUMBER
                setSelectAllOnFocus(true)
                textSize = 22f
                setTextColor(Color.WHITE)
                background = round(tile, 3f)
                setPadding(mm(3f), mm(2f), mm(3f), mm(2f))
                gravity = Gravity.CENTER
            }
            // lateinit lets the OK lambda refer to the dialog before dialog() returns; the lambda
            // runs only on a tap, after the assignment.
            lateinit var dig: Dialog
            dig = dialog(title) { box, _ ->
                box.addView(
                    edit,
                    LinearLayout.LayoutParams(
                        -1,
                        -2
                    )
                )
                box.addView(rowButton(Strings.t("ok"), "", true) {
                    // Empty, non-numeric or out-of-Int-range text gives null, so cur and onChange
                    // are left alone, yet the dialog still closes; valid input is clamped, e.g.
                    // 250 with max 100 becomes 100.
                    edit.text.toString().toIntOrNull()?.let {
                        cur = it.coerceIn(min, max)
                        valueView.text = fmt(cur)
                        onChange(cur)
                    }
                    dig.dismiss()
                })
            }
            dig.show()
            // Focus is requested after show, so select-all-on-focus highlights the old number and
            // typing replaces it.
            edit.requestFocus()
        }
        val dec = tile("−") {
            // Clamps after stepping, e.g. cur 3, step 5, min 0: -2 becomes 0; onChange fires even
            // when clamping leaves the value unchanged.
            cur = (cur - step).coerceIn(min, max)
            valueView.text = fmt(cur)
            onChange(cur)
        }.apply { minimumWidth = mm(15f) }
        val inc = tile("+") {
            cur = (cur + step).coerceIn(min, max)
            valueView.text = fmt(cur)
            onChange(cur)
        }.apply { minimumWidth = mm(15f) }
        // The title sits above the row of minus, value and plus, with full width and 1.5 mm
        // margins.
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(title, 4.2f, sub))
            addView(row(dec, valueView, inc))
            layoutParams = lp(-1, -2, 1.5f)
        }
    }

    companion object {
        /** Wrap-content params with zero margins, for the caller to set the ones it needs. */
        fun lpWrap(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }
}
