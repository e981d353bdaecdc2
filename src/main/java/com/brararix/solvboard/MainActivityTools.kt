/*
 * The board screen's tools, dialogs and settings ([tools]), as extensions of MainActivity. Pen
 * options save a slot through Prefs and apply it with applyPen. The tools dialog opens the timer,
 * the random picker and the overlays (calculator, spotlight, curtain), which sit over the board in
 * root and remove themselves with their own close, and puts the instruments on the
 * InstrumentLayer. Insert adds text, sticky notes and pictures as page objects; the selection bar
 * follows board.onSelection. Settings rows share one current choice per row through ChoiceClick,
 * and a choice that changes sizes or the language recreates the activity, since those are read in
 * onCreate.
 */
package com.brararix.solvboard

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.CountDownTimer
import android.text.InputFilter
import android.text.InputType
import android.text.StaticLayout
import android.text.TextPaint
import android.view.Gravity
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.brararix.solvboard.board.InstrumentLayer
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Background
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.PenStyle
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.colorHex
import com.brararix.solvboard.model.parseColor
import com.brararix.solvboard.model.recolored
import com.brararix.solvboard.model.transformed
import com.brararix.solvboard.ui.CalculatorPanel
import com.brararix.solvboard.ui.ColorPicker
import com.brararix.solvboard.ui.CurtainView
import com.brararix.solvboard.ui.PeriodicTable
import com.brararix.solvboard.ui.Phones
import com.brararix.solvboard.ui.Sounds
import com.brararix.solvboard.ui.SpotlightView
import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.Ui
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.Random
import kotlin.jvm.internal.Ref

/** Swatches offered for pens and for recolouring a selection. */
private val Palette = listOf(0xFFFFFFFF, 0xFFFFD54F, 0xFFFF5252, 0xFF40C4FF, 0xFF69F0AE, 0xFFFFAB40, 0xFFE040FB, 0xFF212121)
    .map { it.toInt() }
/** Pen widths offered, thinnest first; the last one sets the preview scale. */
private val PenWidths = floatArrayOf(2f, 3.5f, 5f, 8f, 12f, 18f)
/** Diagonals in inches offered for the screen size. */
private val ScreenSizes = listOf(55, 65, 75, 86)
/** How many recent pen colours are kept. */
private const val RecentMax = 8
/** Tag of the floating selection bar in root. */
private const val SelectionBar = "selectionbar"

// ---------------------------------------------------------------- pens

fun MainActivity.showPenOptions(slot: Int) {
    // The saved pen for this slot is used, or the slot's default when none is saved. Both values
    // are unpacked as colour and width.
    val (c, w) = prefs.pen(slot) ?: MainActivity.DefaultPens[slot]
    // This one mutable style is shared by the swatch clicks, the width previews and the picker
    // callback. Each change writes colour and width back together, so changing one keeps the
    // other.
    val style = PenStyle(c, w)
    ui.dialog(Strings.t("pen")) { body, dlg ->
        body.addView(ui.label(Strings.t("color"), 4.2f, ui.sub))
        // Recent colours are stored as one comma-joined string of hex values. Empty pieces are
        // dropped so that no blank swatch is made, and each piece goes back to an Int through
        // parseColor.
        val recent = prefs.recentColors.split(',').filter { it.isNotEmpty() }.map { parseColor(it) }
        // The fixed palette comes first, then the recent colours. A list that is empty gets no
        // row, so before any colour is chosen only the palette shows.
        for (colors in listOf(Palette, recent)) if (colors.isNotEmpty()) body.addView(swatches(colors) {
            // The arguments match penColorChosen's, without the view.
            PenColorClick(style, slot, this, it, dlg)
        })
        body.addView(ui.rowButton(Strings.t("morecolors")) {
            // The pen dialog closes before the picker opens. The picker's callback then closes
            // only the picker's own dialog.
            dlg.dismiss()
            // No view exists here, so null is passed. The picker's dialog is the one
            // penColorChosen dismisses.
            pickColor(style.color) { k, d -> MainActivity.penColorChosen(style, slot, this, k, d, null) }
        })
        body.addView(ui.label(Strings.t("thickness"), 4.2f, ui.sub))
        // There is one preview per entry in PenWidths, each 16 by 12 mm. The whole array goes to
        // each preview, which needs it to scale against the widest pen.
        body.addView(ui.row(*PenWidths.map { pw ->
            View(this).apply {
                background = PenWidthPreview(this@showPenOptions, style, pw, PenWidths)
                layoutParams = ui.lp(ui.mm(16f), ui.mm(12f))
                setOnClickListener {
                    Sounds.click()
                    // Only the width changes here. The colour already in style is saved along with
                    // it.
                    style.width = pw
                    prefs.setPen(slot, style.color, style.width)
                    // applyPen reads the slot back after setPen has stored it, so the save must
                    // come first.
                    applyPen(slot)
                    dlg.dismiss()
                }
            }
        }.toTypedArray()))
    }.show()
}

/**
 * The chosen colour is saved with the style's current width, pushed into the recent list, applied
 * to the slot, and then the dialog that offered it is closed.
 */
fun MainActivity.Companion.penColorChosen(style: PenStyle, slot: Int, activity: MainActivity, color: Int, dialog: Dialog, view: View?) {
    Sounds.click()
    style.color = color
    activity.prefs.setPen(slot, style.color, style.width)
    // The chosen colour goes first in the recent list, without a second copy of it.
    val hex = colorHex(color)
    // Example: recent "A,B,C" with B chosen gives "B,A,C". With eight entries already and a new
    // colour, the new one leads and the last of the old eight falls off at take(RecentMax).
    activity.prefs.recentColors = (listOf(hex) + activity.prefs.recentColors.split(',')
        .filter { it.isNotEmpty() && it != hex }).take(RecentMax).joinToString(",")
    activity.applyPen(slot)
    dialog.dismiss()
}

/** A row of colour squares; click gives each one its listener. */
private fun MainActivity.swatches(colors: List<Int>, click: (Int) -> View.OnClickListener): View =
    ui.row(*colors.map { c ->
        View(this).apply {
            // Each swatch is a 12 mm square with rounded corners in its colour. The listener comes
            // from click, so every caller decides what a tap does.
            background = ui.round(c, 6f)
            layoutParams = ui.lp(ui.mm(12f), ui.mm(12f))
            setOnClickListener(click(c))
        }
    }.toTypedArray())

/** Opens ColorPicker at initial; then gets the colour when the finger lifts, and the dialog. */
private fun MainActivity.pickColor(initial: Int, then: (Int, Dialog) -> Unit) {
    // The picker fills the dialog's width and is 70 mm high. The callback gets the dialog too, so
    // the caller decides whether to dismiss it.
    ui.dialog(Strings.t("color")) { body, dlg ->
        body.addView(ColorPicker(this, initial) { then(it, dlg) }, ui.lp(-1, ui.mm(70f)))
    }.show()
}

// ---------------------------------------------------------------- tools

/** The tools dialog's entries: glyph, label key and what the entry does. */
internal fun MainActivity.tools() = listOf<Triple<String, String, () -> Unit>>(
    Triple("⏱", "timer") { showTimer() },
    Triple("🎲", "picker") { showPicker() },
    Triple("🖩", "calculator") { showCalculator() },
    Triple("🔦", "spotlight") { overlay { SpotlightView(this, ui.pxPerMm, it) } },
    Triple("▤", "curtain") { overlay { CurtainView(this, ui.pxPerMm, it) } },
    Triple("⚛", "periodic") { insertPeriodic() },
    Triple("📏", "ruler") { instruments.add(InstrumentLayer.Kind.Ruler) },
    Triple("◠", "protractor") { instruments.add(InstrumentLayer.Kind.Protractor) },
    Triple("◺", "square45") { instruments.add(InstrumentLayer.Kind.Square45) },
    Triple("◸", "square3060") { instruments.add(InstrumentLayer.Kind.Square3060) },
    Triple("⌖", "compass") { instruments.addCompass() },
    Triple("✕", "hideinstr") { instruments.clear() },
    Triple("◉", "bubble") { prefs.bubble = true; prefs.askedOverlay = false; startBubble() },
)

/**
 * The entries from tools() are laid out four to a row; the last row holds whatever is left over.
 * Each tile has weight 1, so the tiles in a row share its width equally.
 */
fun MainActivity.showTools() {
    ui.dialog(Strings.t("tools")) { body, dlg ->
        for (line in tools().chunked(4)) body.addView(LinearLayout(this).apply {
            for ((glyph, key, run) in line) addView(ui.tile(glyph, Strings.t(key)) {
                // The dialog closes before the entry runs, so an overlay or instrument opened by
                // the entry is not left beneath it.
                dlg.dismiss()
                // Use is recorded under "tools" with the entry's key, for example "timer".
                Telemetry.use("tools", key)
                run()
            }, ui.lp(0, -2, weight = 1f))
        }, ui.lp(-1, -2, 0f))
    }.show()
}

/** Puts the view made with its close over the board and its instruments, under the bar. */
internal fun MainActivity.overlay(make: (close: () -> Unit) -> View) {
    // The variable is lateinit so that the close lambda can refer to the view before it is
    // assigned. Calling close inside make, before it returns, would throw.
    lateinit var v: View
    v = make { root.removeView(v) }
    // The view is inserted just above the instrument layer, so it covers the board and the
    // instruments but stays below views added later, such as the selection bar. indexOfChild gives
    // -1 when instruments is not in root, which makes the index 0.
    root.addView(v, root.indexOfChild(instruments) + 1, FrameLayout.LayoutParams(-1, -1))
}

internal fun MainActivity.showCalculator() {
    lateinit var panel: CalculatorPanel
    // The close lambda removes the panel from root. As in overlay, the lateinit panel must be
    // assigned before that lambda can run.
    panel = CalculatorPanel(this, ui) { root.removeView(panel) }
    // A successful evaluation only increments a count. A failed one is reported together with the
    // input that failed.
    panel.onEval = { ok, input -> if (ok) Telemetry.count("calc.eval") else Telemetry.fail("calc.eval", input) }
    // Unlike overlay, the panel is added on top of all of root's children. It is sized to its own
    // content and pinned to the top end corner with 4 mm margins.
    root.addView(panel, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply {
        setMargins(ui.mm(4f), ui.mm(4f), ui.mm(4f), ui.mm(4f))
    })
}

internal fun MainActivity.showTimer() {
    // left and timer are shared with TimerCountdown, which resets both at the end.
    val left = Ref.IntRef().apply { element = timerMinutes * 60 }
    // A null element means no countdown is running. The start tile and the stepper both test it.
    val timer = Ref.ObjectRef<CountDownTimer>()
    ui.dialog(Strings.t("timer")) { body, dlg ->
        val shown = ui.label(MainActivity.timerText(left.element), 20f, ui.text, true).apply {
            gravity = Gravity.CENTER
        }
        body.addView(shown, ui.lp(-1, -2))
        // Minutes run from 1 to 180 in steps of 1. The new value is always stored in timerMinutes,
        // but the shown time resets only while no countdown runs.
        body.addView(ui.stepper(Strings.t("timer"), timerMinutes, 1, 180, 1) {
            timerMinutes = it
            if (timer.element == null) {
                left.element = it * 60
                shown.text = MainActivity.timerText(left.element)
            }
        })
        // The tile is lateinit because its own click changes its glyph and caption.
        lateinit var go: Ui.Tile
        go = ui.tile("▶", Strings.t("start")) {
            val running = timer.element
            // A running countdown is cancelled and its reference cleared, which turns the tile
            // back to start. Starting again counts from whatever is in left.
            if (running != null) {
                running.cancel()
                timer.element = null
                go.glyphView.text = "▶"
                go.captionView.text = Strings.t("start")
            } else {
                // The countdown length is in milliseconds: 300 seconds left gives 300000.
                timer.element = TimerCountdown(left, shown, timer, go, this, left.element * 1000L).start()
                go.glyphView.text = "■"
                go.captionView.text = Strings.t("stop")
            }
        }
        body.addView(go, ui.lp(-1, -2))
        // The countdown shows only in this dialog, so closing it stops the timer.
        dlg.setOnDismissListener { timer.element?.cancel() }
    }.show()
}

// ---------------------------------------------------------------- random picker

internal fun MainActivity.showPicker() {
    // One Random serves every draw and every grouping while this dialog is open.
    val rng = Random()
    // No-repeat starts on each time the dialog opens and is not saved.
    val norepeat = Ref.BooleanRef().apply { element = true }
    // names() reads Prefs afresh on each call. Lines are trimmed and blank ones dropped, so edits
    // to the saved names count at the next draw.
    fun names() = prefs.studentNames.lines().map { it.trim() }.filter { it.isNotEmpty() }
    ui.dialog(Strings.t("picker")) { body, dlg ->
        val shown = ui.label("", 12f, ui.text, true).apply { gravity = Gravity.CENTER }
        body.addView(shown, ui.lp(-1, -2))
        lateinit var noRepeat: Ui.Tile
        // The tile flips the flag and lights itself to match it.
        noRepeat = ui.tile("≠", Strings.t("norepeat")) {
            norepeat.element = !norepeat.element
            noRepeat.on = norepeat.element
        }.apply { on = norepeat.element }
        body.addView(ui.row(ui.tile("🎲", Strings.t("pick")) {
            val all = names()
            // With no names, the tap does nothing, so draw never gets an empty list.
            if (all.isEmpty()) return@tile
            showChips?.invoke()
            draw(all, norepeat.element, rng, shown)
        }, noRepeat))

        body.addView(ui.label(Strings.t("names"), 4.2f, ui.sub))
        val names = phones.edit(prefs.studentNames, Strings.t("names"), 4)
        names.addTextChangedListener(PickerNamesWatcher(this))
        body.addView(names, ui.lp(-1, -2))
        body.addView(ui.rowButton(Strings.t("fromatt")) {
            // The text is replaced only when today's attendee list is not empty, so otherwise the
            // typed names stay.
            val att = Phones.attendeesToday()
            if (att.isNotEmpty()) names.setText(att.joinToString("\n"))
        })
        body.addView(ui.label(Strings.t("pickwho"), ui.sm, ui.muted))
        // This container is emptied and refilled by showChips each time it runs.
        val chips = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(chips, ui.lp(-1, -2))
        // A name in picked is out of the draw; a tap takes it out or brings it back.
        showChips = {
            chips.removeAllViews()
            for (line in names().distinct().chunked(4)) chips.addView(ui.row(*line.map { n ->
                ui.label(n, 4.4f, if (n in picked) ui.muted else ui.text).apply {
                    // Names in picked are drawn muted on the panel colour, and the rest in text
                    // colour on tile.
                    background = ui.round(if (n in picked) ui.bgPanel else ui.tile)
                    setPadding(ui.mm(3f), ui.mm(1.5f), ui.mm(3f), ui.mm(1.5f))
                    layoutParams = ui.lp()
                    setOnClickListener {
                        // remove returns false when the name was not in picked, so the tap adds it
                        // instead. The chips are then rebuilt to show the change.
                        if (!picked.remove(n)) picked.add(n)
                        showChips?.invoke()
                    }
                }
            }.toTypedArray()))
        }
        // The first call builds the chips when the dialog opens.
        showChips?.invoke()

        // The field accepts only digits, at most four, so the limit goes up to 9999.
        val upto = phones.edit("", "", 1).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(4))
        }
        body.addView(ui.row(ui.label(Strings.t("upto"), 4.4f), upto, ui.tile("#", Strings.t("numbers")) {
            // The arguments match drawNumber's.
            NumberDraw(norepeat, this, shown, rng, upto).invoke()
        }).apply { setPadding(0, ui.mm(3f), 0, 0) })
        (upto.layoutParams as LinearLayout.LayoutParams).apply { width = 0; weight = 1f; setMargins(ui.mm(2f), 0, ui.mm(2f), 0) }

        // The group count starts at 2 each time and is not saved. The stepper allows 2 to 20.
        var count = 2
        val groups = ui.label("", 4.4f)
        body.addView(ui.stepper(Strings.t("groups"), count, 2, 20, 1) { count = it })
        body.addView(ui.rowButton(Strings.t("groups")) {
            val all = names().shuffled(rng)
            // Names are dealt out in turn after shuffling: with 5 names and 2 groups, group 1 gets
            // positions 0, 2 and 4 and group 2 gets 1 and 3. Empty groups are dropped before
            // numbering, so 3 names in 5 groups give Group 1 to 3 with one name each.
            groups.text = (0 until count).map { g -> all.filterIndexed { i, _ -> i % count == g } }
                .filter { it.isNotEmpty() }
                .mapIndexed { g, members -> "${Strings.t("group")} ${g + 1}: ${members.joinToString(", ")}" }
                .joinToString("\n")
        })
        body.addView(groups)
        // Once the dialog closes, showChips is cleared, so draw and chip taps stop rebuilding
        // views that are gone. picked itself is not local, so it outlasts the dialog.
        dlg.setOnDismissListener { showChips = null }
    }.show()
}

/**
 * Draws a number from 1 to the number in upto, leaving out those in picked when norepeat is set,
 * and shows it through the picker animation in shown; returns it, or null when upto holds no number.
 */
fun MainActivity.Companion.drawNumber(norepeat: Ref.BooleanRef, activity: MainActivity, shown: TextView, random: Random, upto: EditText): Any? {
    // Empty or non-numeric text returns null before anything is drawn.
    val n = upto.text.toString().toIntOrNull() ?: return null
    // Zero is refused here, so draw always gets at least the list "1". An upto of 6 gives "1" to
    // "6".
    if (n < 1) return null
    // The numbers go through the same pool logic as names, and they are checked against the same
    // picked set.
    return activity.draw((1..n).map { it.toString() }, norepeat.element, random, shown)
}

/**
 * Draws one of all, leaving out those in picked when norepeat is set, and shows it through the
 * picker animation in shown; once everyone has been drawn a new round starts.
 */
private fun MainActivity.draw(all: List<String>, norepeat: Boolean, rng: Random, shown: TextView): String {
    // all must not be empty: with an empty pool reset back to all, nextInt(0) would throw. Both
    // callers check for this first.
    var pool = if (norepeat) all.filter { it !in picked } else all
    // When every entry is already picked, picked is emptied and the chips redrawn. Example: 3
    // names all picked gives an empty pool, a cleared set and a pool of all 3.
    if (pool.isEmpty()) { picked.clear(); showChips?.invoke(); pool = all }
    // The animation frames come from all, not from pool, so names that are out of the draw can
    // still flash by. The result is decided before the animation starts.
    val frames = Ref.ObjectRef<List<String>>().apply { element = all }
    val final = pool[rng.nextInt(pool.size)]
    // The shuffle is posted to the main handler. The function returns final at once, before the
    // animation has shown it.
    main.post(PickerShuffleStep(Ref.IntRef(), shown, frames, rng, this, final))
    return final
}

// ---------------------------------------------------------------- insert

fun MainActivity.showInsert() {
    // Each entry closes the menu, records use under "insert" with its key, and then runs. Text and
    // sticky notes both start empty at size 28.
    ui.dialog(Strings.t("insertmenu")) { body, dlg ->
        for ((key, run) in listOf<Pair<String, () -> Unit>>(
            "text" to { typeText(Strings.t("text"), "", 28f) { t, s -> addText(t, s, false) } },
            "sticky" to { typeText(Strings.t("sticky"), "", 28f) { t, s -> addText(t, s, true) } },
            "picture" to { pickImage { bytes, ext -> addPicture(bytes, ext) } },
            "importpdf" to { importPdf() },
            "periodic" to { insertPeriodic() },
        )) body.addView(ui.rowButton(Strings.t(key)) {
            dlg.dismiss()
            Telemetry.use("insert", key)
            run()
        })
    }.show()
}

/** Asks for a text and its size; done gets both unless the text is blank. */
private fun MainActivity.typeText(title: String, text: String, size: Float, done: (String, Float) -> Unit) {
    // The size is cut to an Int for the stepper, so editing a text of size 30.5 offers 30.
    var s = size.toInt()
    ui.dialog(title) { body, dlg ->
        val e = phones.edit(text, Strings.t("typehere"), 3)
        body.addView(e, ui.lp(-1, -2))
        // Sizes run from 12 to 200 in steps of 4.
        body.addView(ui.stepper(Strings.t("textsize"), s, 12, 200, 4) { s = it })
        body.addView(ui.rowButton(Strings.t("ok"), primary = true) {
            dlg.dismiss()
            // The dialog closes either way. Text that is empty or only whitespace adds or changes
            // nothing.
            if (e.text.isNotBlank()) done(e.text.toString(), s.toFloat())
        })
    }.show()
}

/** o grown to hold its wrapped lines. */
private fun MainActivity.fitText(o: TextObj): TextObj {
    // Widths and sizes are against a page 1080 px high, as PageRenderer draws them.
    val lay = StaticLayout.Builder.obtain(o.text, 0, o.text.length, TextPaint().apply { textSize = o.size },
        maxOf(10, (o.w * board.pageAspect * 1080f).toInt())).build()
    // The layout's height is turned back into a fraction of the page height: 216 px gives 0.2. The
    // height only ever grows, so a box is never shrunk below its current h.
    o.h = maxOf(o.h, lay.height / 1080f)
    return o
}

/** A text box or sticky note in the pen's colour, selected in the middle of the page. */
internal fun MainActivity.addText(text: String, size: Float, sticky: Boolean) {
    // The object takes the board's current pen colour. Its width and starting height come from
    // TextObj's defaults, and its height is then fitted to the wrapped text.
    val o = fitText(TextObj(text, 0f, 0f, color = board.penColor, size = size, sticky = sticky))
    // Centring uses the fitted size: w 0.5 gives x 0.25.
    o.x = (1f - o.w) / 2f
    o.y = (1f - o.h) / 2f
    board.addObject(o)
}

/** Lets the user pick a picture; then gets its bytes and file extension. */
private fun MainActivity.pickImage(then: (ByteArray, String) -> Unit) {
    // A cancelled pick, or one with no URI, ends silently. A read that fails or gives no stream
    // shows the failure toast.
    val done = { code: Int, data: Intent? ->
        val uri = data?.data
        if (code == Activity.RESULT_OK && uri != null) {
            // Any exception while reading is caught and treated as a failed read.
            val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) { null }
            if (bytes == null) toast(Strings.t("imagefailed"))
            else then(bytes, MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri)) ?: "jpg")
        }
    }
    try {
        // The document picker is tried first.
        startForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), done)
    } catch (e: ActivityNotFoundException) {
        // The fallback runs only if startForResult lets ActivityNotFoundException through. It uses
        // the same type filter and callback.
        startForResult(Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*"), done)
    }
}

/** Adds the picture as a selected object in the middle of the page, keeping its shape. */
private fun MainActivity.addPicture(bytes: ByteArray, ext: String) {
    // Fits into 70% of the page each way.
    if (!placePicture(bytes, ext, 0.7f, true)) toast(Strings.t("imagefailed"))
}

internal fun MainActivity.insertPeriodic() {
    // The periodic table is rendered to a bitmap and compressed as PNG, which is lossless, so the
    // quality value of 100 has no effect. It is then placed like any picture.
    val out = ByteArrayOutputStream()
    PeriodicTable.render().compress(Bitmap.CompressFormat.PNG, 100, out)
    addPicture(out.toByteArray(), "png")
}

// ---------------------------------------------------------------- selection

fun MainActivity.showSelectionBar(r: RectF?) {
    // The bar is found by its tag, so it is built once and reused until a null rectangle removes
    // it.
    var bar = root.findViewWithTag<LinearLayout>(SelectionBar)
    // A null rectangle means nothing is selected. Any bar is removed, and nothing else happens.
    if (r == null) { bar?.let { root.removeView(it) }; return }
    if (bar == null) {
        bar = LinearLayout(this).apply { tag = SelectionBar }
        // Each tile is tagged with its key, so the edit tile can be found again below.
        for ((glyph, key, run) in listOf<Triple<String, String, () -> Unit>>(
            Triple("✎", "edittext") {
                (board.selectedObjects().singleOrNull() as? TextObj)?.let { t ->
                    typeText(Strings.t("edittext"), t.text, t.size) { s, size ->
                        board.editSelected { o ->
                            if (o is TextObj) fitText((o.transformed(0f, 0f) as TextObj).also { it.text = s; it.size = size }) else o
                        }
                    }
                }
            },
            Triple("🎨", "color") { recolor() },
            Triple("⧉", "duplicate") { board.duplicateSelection() },
            Triple("🗑", "delete") { board.deleteSelection() },
            Triple("⤓", "moveback") { reorder(true) },
            Triple("⤒", "moveforward") { reorder(false) },
        )) bar.addView(ui.tile(glyph, Strings.t(key), run).apply { tag = key }, ui.lp())
        // The bar is pinned to the top start and placed by setting x and y. Being added last, it
        // sits above overlays, which are inserted lower down.
        root.addView(bar, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START))
    }
    // Visibility is set on every call, because the selection can change while the bar stays.
    bar.findViewWithTag<View>("edittext").visibility =
        if (board.selectedObjects().singleOrNull() is TextObj) View.VISIBLE else View.GONE
    // Above the selection, or below it when there is no room above.
    bar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
    val gap = ui.mm(3f)
    // x starts at the selection's left edge and is kept inside root. With root 1920 wide, a bar
    // 600 wide and left 1500, x becomes 1320; a bar wider than root ends at 0.
    bar.x = r.left.coerceAtMost((root.width - bar.measuredWidth).toFloat()).coerceAtLeast(0f)
    // With top 200, bar height 100 and a 12 px gap, the bar goes at 88. With top 50 the result
    // would be -62, so the bar goes 12 px below the bottom instead, then is clamped inside root.
    bar.y = (if (r.top - bar.measuredHeight - gap >= 0) r.top - bar.measuredHeight - gap else r.bottom + gap)
        .coerceAtMost((root.height - bar.measuredHeight).toFloat()).coerceAtLeast(0f)
}

private fun MainActivity.recolor() {
    ui.dialog(Strings.t("color")) { body, dlg ->
        body.addView(swatches(Palette) { c -> View.OnClickListener { dlg.dismiss(); board.editSelected { it.recolored(c) } } })
        body.addView(ui.rowButton(Strings.t("morecolors")) {
            dlg.dismiss()
            // The picker opens at the pen colour. The first colour it hands back closes it and
            // recolours the selection.
            pickColor(board.penColor) { c, d -> d.dismiss(); board.editSelected { it.recolored(c) } }
        })
    }.show()
}

/** Moves the selected objects one place earlier (back) or later in the page's drawing order. */
private fun MainActivity.reorder(back: Boolean) {
    // The work is done on a copy, which replaces the page's objects only if something moved.
    val list = board.page.objects.toMutableList()
    // Moving back walks from the start, and moving forward walks from the end. That way each
    // selected object moves at most one step and never jumps over another selected one.
    val order = if (back) (1 until list.size) else (list.size - 2 downTo 0)
    for (i in order) {
        val j = if (back) i - 1 else i + 1
        // Example, back with B and C selected: [A,B,C] becomes [B,A,C] at i 1, then [B,C,A] at i
        // 2. The selection keeps its own order.
        if (list[i].id in board.selection && list[j].id !in board.selection) Collections.swap(list, i, j)
    }
    // A selection already at the back or front leaves the copy equal, so the cache is not cleared
    // and no edit is reported.
    if (list == board.page.objects) return
    board.page.set(list)
    board.invalidateCache()
    board.onEdited?.invoke()
}

// ---------------------------------------------------------------- page

fun MainActivity.showBackground() {
    // Every background change sets the note's background, applies any extra change to the note,
    // and clears the cache. It then saves the note and records the background's enum name.
    fun set(bg: Background, change: Note.() -> Unit = {}) {
        board.note.background = bg
        board.note.change()
        board.invalidateCache()
        saveNote()
        Telemetry.use("background", bg.name)
    }
    ui.dialog(Strings.t("background")) { body, dlg ->
        for ((key, bg) in listOf("bgblack" to Background.Blackboard, "bggreen" to Background.Greenboard,
                "bgwhite" to Background.Whiteboard)) body.addView(ui.rowButton(Strings.t(key), "", board.note.background == bg) {
            dlg.dismiss()
            set(bg)
            // Only the three presets and the blue are saved as the default background in Prefs. A
            // picked colour or picture changes only this note.
            prefs.background = bg
        })
        body.addView(ui.rowButton(Strings.t("bgblue")) {
            dlg.dismiss()
            // A new note's pure colour is the blue.
            set(Background.Pure) { pure = Note().pure }
            prefs.background = Background.Pure
        })
        body.addView(ui.rowButton(Strings.t("bgcolor")) {
            dlg.dismiss()
            // The picker opens at the colour PageRenderer would draw for this note now.
            pickColor(PageRenderer.backgroundColor(board.note)) { c, d ->
                d.dismiss()
                set(Background.Pure) { pure = colorHex(c) }
            }
        })
        body.addView(ui.rowButton(Strings.t("bgpicture")) {
            dlg.dismiss()
            // The picture's extension is ignored, and its bytes are kept on the note.
            pickImage { bytes, _ -> set(Background.Custom) { customBackground = bytes } }
        })
    }.show()
}

fun MainActivity.showTemplate() {
    ui.dialog(Strings.t("template")) { body, dlg ->
        for (t in listOf("blank", "grid", "dots", "lined", "arabic", "graph", "music"))
            body.addView(ui.rowButton(Strings.t("t$t"), "", board.page.template == t) {
                dlg.dismiss()
                // The page's template is replaced, its cached drawing cleared and the note saved.
                board.page.template = t
                board.invalidateCache()
                saveNote()
                Telemetry.use("template", t)
            })
    }.show()
}

// ---------------------------------------------------------------- settings

/** A titled row of single-choice buttons; the one equal to current is lit. */
private fun MainActivity.choice(title: String, hint: String, items: List<Pair<Any, String>>, current: Any,
                                pick: (Any?) -> Any?): View {
    // chosen carries the current value between clicks and is shared with each button's
    // ChoiceClick.
    val chosen = Ref.ObjectRef<Any>().apply { element = current }
    // Each item adds exactly one child to row, in order, so the indices of values match the row's
    // child indices, which choiceClicked relies on.
    val values = items.map { it.first }
    val row = LinearLayout(this)
    // The empty click given to rowButton is replaced by ChoiceClick right away. ChoiceClick's
    // arguments match choiceClicked's, without the view.
    for ((item, label) in items) row.addView(ui.rowButton(label, "", item == current) {}.apply {
        setOnClickListener(ChoiceClick(chosen, item, pick, values, row, this@choice))
    }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(ui.mm(.6f), 0, ui.mm(.6f), 0) })
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(0, ui.mm(3f), 0, 0)
        addView(ui.label(title, 4.2f, ui.sub))
        // A row with an empty hint gets no hint label.
        if (hint.isNotEmpty()) addView(ui.label(hint, ui.sm, ui.muted))
        addView(row, LinearLayout.LayoutParams(-1, -2))
    }
}

/**
 * The new value is stored, pick runs, and then every button is repainted: accent where the value
 * equals current and tile elsewhere. Values are compared with ==, so 0 and 0f do not match.
 */
fun MainActivity.Companion.choiceClicked(current: Ref.ObjectRef<Any>, item: Any?, pick: (Any?) -> Any?, values: List<*>, row: LinearLayout, activity: MainActivity, view: View?) {
    Sounds.click()
    current.element = item
    pick(item)
    for (k in values.indices) row.getChildAt(k).background =
        activity.ui.pressable(if (values[k] == current.element) activity.ui.accent else activity.ui.tile)
}

fun MainActivity.showSettings() {
    // Every on/off row uses the same two pairs, true then false.
    val onOff = listOf<Pair<Any, String>>(true to Strings.t("on"), false to Strings.t("off"))
    ui.dialog(Strings.t("settings")) { body, dlg ->
        body.addView(choice(Strings.t("language"), "", listOf("ar" to "العربية", "en" to "English", "fr" to "Français"), prefs.lang) {
            dlg.dismiss()
            // The language is set on Strings and saved before recreate, which rebuilds the screen
            // in the new language.
            Strings.lang = it as String
            prefs.lang = it
            recreate()
        })
        body.addView(choice(Strings.t("screensize"), Strings.t("screenhint"),
            listOf<Pair<Any, String>>(0 to Strings.t("auto")) + ScreenSizes.map { it to "$it\"" }, prefs.screenInches) {
            dlg.dismiss()
            prefs.screenInches = it as Int
            recreate()
        })
        body.addView(choice(Strings.t("uisize"), "",
            listOf<Pair<Any, String>>(0 to Strings.t("auto")) + listOf(75, 100, 125, 150, 200).map { it to "$it%" }, prefs.uiScalePct) {
            dlg.dismiss()
            prefs.uiScalePct = it as Int
            recreate()
        })
        // The eraser runs from 4 to 80 mm in steps of 2, and the hand eraser from 15 to 150 mm in
        // steps of 5. Both are only saved, with no recreate.
        body.addView(ui.stepper(Strings.t("erasersize"), prefs.eraserMm, 4, 80, 2) { prefs.eraserMm = it })
        body.addView(ui.stepper(Strings.t("handeraser"), prefs.handEraserMm, 15, 150, 5) { prefs.handEraserMm = it })
        body.addView(ui.label(Strings.t("handhint"), ui.sm, ui.muted))
        body.addView(choice(Strings.t("fingerzoom"), "", onOff, prefs.fingerZoom) {
            // These switches take effect without recreating: each is saved and set on the board
            // straight away.
            prefs.fingerZoom = it as Boolean; board.fingerZoom = it
        })
        body.addView(choice(Strings.t("autoshapes"), "", onOff, prefs.autoShapes) {
            prefs.autoShapes = it as Boolean; board.autoShapes = it
        })
        body.addView(choice(Strings.t("holdsnap"), "", onOff, prefs.holdSnap) {
            prefs.holdSnap = it as Boolean; board.holdSnap = it
        })
        // Lesson recording and diagnostics are only saved; nothing running is changed here.
        body.addView(choice(Strings.t("recordlesson"), "", onOff, prefs.recordLesson) { prefs.recordLesson = it as Boolean })
        body.addView(choice(Strings.t("diagnostics"), "", onOff, prefs.telemetry) { prefs.telemetry = it as Boolean })

        body.addView(ui.rowButton(Strings.t("smartlang"), Strings.t("smartlanghint")) {
            dlg.dismiss()
            smartLanguage()
        }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.mm(3f) })
        body.addView(choice(Strings.t("smartwait"), "",
            listOf<Pair<Any, String>>(0 to Strings.t("waitshort"), 1 to Strings.t("waitnormal"), 2 to Strings.t("waitlong")), prefs.smartWait) {
            // The setting is always saved. The smart ink object is updated only when it exists.
            prefs.smartWait = it as Int; smartInk?.wait = it
        })
        body.addView(choice(Strings.t("smartsize"), "",
            listOf<Pair<Any, String>>(0f to Strings.t("sizeauto")) + listOf(40f, 60f, 90f).map { it to it.toInt().toString() }, prefs.smartSize) {
            prefs.smartSize = it as Float; smartInk?.fixedSize = it
        })
        body.addView(choice(Strings.t("arabicfast"), Strings.t("arabicfasthint"), onOff, prefs.arabicFast) {
            prefs.arabicFast = it as Boolean; smartInk?.arabicFast = it
        })
        body.addView(choice(Strings.t("mathpen"), Strings.t("mathpenon"), onOff, prefs.mathPen) { prefs.mathPen = it as Boolean })
        body.addView(choice(Strings.t("mathdeg"), "", onOff, prefs.mathDegrees) {
            prefs.mathDegrees = it as Boolean; mathInk?.degrees = it
        })
        body.addView(ui.rowButton(Strings.t("inputtest")) {
            dlg.dismiss()
            // The input test screen opens as a separate activity after the dialog closes.
            startActivity(Intent(this, InputTestActivity::class.java))
        }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = ui.mm(3f) })
    }.show()
}

/** The first-run question: sets prefs.screenInches from the answer, asked once. */
fun MainActivity.askScreenSize() {
    // The flag is set before the dialog shows, so closing it without an answer still counts as
    // asked.
    prefs.askedSize = true
    ui.dialog(Strings.t("sizetitle")) { body, dlg ->
        body.addView(ui.label(Strings.t("sizehint"), 4.2f, ui.sub))
        for (inches in ScreenSizes) body.addView(ui.rowButton("$inches\"") {
            dlg.dismiss()
            // A listed size is saved and the activity recreated so the new size is applied.
            prefs.screenInches = inches
            recreate()
        })
        body.addView(ui.rowButton(Strings.t("othersize")) {
            dlg.dismiss()
            // Other saves 0, the auto value, and does not recreate.
            prefs.screenInches = 0
        })
    }.show()
}

// ---------------------------------------------------------------- about and report

fun MainActivity.showAbout() {
    // Any failure to read the package info leaves pi null, and the version then shows as "0".
    val pi = try { packageManager.getPackageInfo(packageName, 0) } catch (e: Exception) { null }
    ui.dialog(Strings.t("about")) { body, _ ->
        body.addView(ui.label(applicationInfo.loadLabel(packageManager).toString(), 6f, ui.text, true))
        body.addView(ui.label("${Strings.t("version")} ${pi?.versionName ?: "0"}", 4.4f, ui.sub))
        // The update check is handed the activity, ui, io and main.
        body.addView(ui.rowButton(Strings.t("checkupdate")) { Updater(this, ui, io, main).check() })
    }.show()
}

fun MainActivity.showReport() {
    // LinkedHashSet keeps the categories in the order they were first chosen. A second tap removes
    // one.
    val chosen = LinkedHashSet<String>()
    var shot = false
    ui.dialog(Strings.t("reporttitle")) { body, dlg ->
        body.addView(ui.label(Strings.t("rephint"), ui.sm, ui.muted))
        for (key in listOf("rep_broken", "rep_looks", "rep_slow", "rep_read", "rep_idea", "rep_good")) {
            lateinit var b: View
            b = ui.rowButton(Strings.t(key)) {
                if (!chosen.remove(key)) chosen.add(key)
                // The button shows accent while its category is chosen and tile otherwise.
                b.background = ui.pressable(if (key in chosen) ui.accent else ui.tile)
            }
            body.addView(b)
        }
        val comment = phones.edit("", Strings.t("repcomment"), 3)
        body.addView(comment, ui.lp(-1, -2))
        lateinit var attach: View
        attach = ui.rowButton(Strings.t("attachshot")) {
            shot = !shot
            attach.background = ui.pressable(if (shot) ui.accent else ui.tile)
        }
        body.addView(attach)
        body.addView(ui.rowButton(Strings.t("send"), primary = true) {
            dlg.dismiss()
            // The screenshot is rendered only when it was asked for. It is 1280 px wide with
            // height 1280 / pageAspect, so 720 at 16/9, and saved as JPEG at quality 80.
            val jpeg = if (!shot) null else ByteArrayOutputStream().also {
                PageRenderer.render(board.note, board.page, 1280, (1280 / board.pageAspect).toInt(), false)
                    .compress(Bitmap.CompressFormat.JPEG, 80, it)
            }.toByteArray()
            // Categories go without the rep_ prefix, so rep_slow is sent as slow. The callback's
            // flag picks between the sent toast and the queued toast.
            Telemetry.report(chosen.map { it.removePrefix("rep_") }, comment.text.toString(), jpeg, "board") { sent ->
                toast(Strings.t(if (sent) "repsent" else "repqueued"))
            }
        })
    }.show()
}
