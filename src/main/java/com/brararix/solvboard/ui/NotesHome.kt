/*
 * Builds a fullscreen notes browser: a header with a total count, search field, sort toggle and
 * close chip; a sidebar of caller-supplied action sections; and a grid of cards for the .sbnote
 * files in dir. show must run first because it creates dialog, grid and count, which fill and
 * every callback use. fill rebuilds the whole grid from files() whenever the query, sort or file
 * set changes, then starts a thumbnail sweep. The sweep handles one file per step, moving between
 * io for disk work and main for rendering and view updates, and stops once dialog is no longer
 * showing. Three maps keyed by key(f) (path plus mtime) tie each file to its ImageView, its Bitmap
 * and its date label, so late results land on the right card.
 */
package com.brararix.solvboard.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.NoteStore

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * Notes hub: sidebar sections of actions and all notes as thumbnail cards.
 * File-level operations (open/new/rename/delete) are injected here as
 * callbacks; heavy work runs on [io].
 */
@SuppressLint("SetTextI18n")
class NotesHome(
    private val act: Activity,
    private val ui: Ui,
    private val io: ExecutorService,
    private val main: Handler,
    private val dir: File,
    private val current: () -> Pair<File, Note>,
    private val open: (File) -> Unit,
    private val newNote: () -> Unit,
    private val rename: (File, String) -> Boolean,
    private val delete: (File) -> Unit
) {
    /**
     * A sidebar row shows glyph and caption; run is invoked only after the notes dialog has been
     * dismissed.
     */
    class Action(val glyph: String, val caption: String, val run: () -> Unit)
    /**
     * The title is shown uppercased above its actions, and the actions keep their list order.
     */
    class Section(val title: String, val actions: List<Action>)

    // Dark surface palette.
    private val bg = Color.rgb(13, 20, 36)
    private val panel = Color.rgb(22, 32, 54)
    /**
     * noteCard refers to this field as this.card, because its local variable has the same name.
     */
    private val card = Color.rgb(30, 43, 70)
    private val line = Color.rgb(48, 64, 98)
    private val muted = Color.rgb(150, 166, 196)

    /**
     * These are assigned in show and header; calling fill or any card callback before show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    private lateinit var grid: LinearLayout
    private lateinit var count: TextView
    /**
     * This holds the trimmed search text. Empty means no filter, and the new-note card is shown
     * only then.
     */
    private var query = ""
    private var byName = false
    /**
     * This is the number of cells per grid row; fill pads a short last row with spacers up to this
     * count.
     */
    private val cols = 4
    /**
     * fill overwrites entries here when it rebuilds cards but never removes them, so putThumb
     * always reaches the newest view for a key.
     */
    private val images = HashMap<String, ImageView>()
    /**
     * Bitmaps survive across fill calls, so rebuilt cards show them at once; the map is cleared
     * only when the dialog is dismissed.
     */
    private val thumbs = HashMap<String, Bitmap>()
    /**
     * This holds each card's date label, which putThumb extends with a page count.
     */
    private val infos = HashMap<String, TextView>()

    /**
     * fill runs after dialog.show() because loadThumbsNext returns immediately while the dialog is
     * not showing, so no thumbnails would load.
     */
    fun show(sections: List<Section>) {
        Telemetry.use("notes.home")
        dialog = Dialog(act, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val root = LinearLayout(act)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(bg)
        root.setPadding(ui.mm(6f), ui.mm(4f), ui.mm(6f), ui.mm(4f))
        // The layout switches to right-to-left only when Strings.lang is "ar", which mirrors the
        // sidebar position and every marginEnd.
        root.layoutDirection = if (Strings.lang == "ar")
            View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        root.addView(header(), LinearLayout.LayoutParams(-1, -2))

        val body = LinearLayout(act)
        body.orientation = LinearLayout.HORIZONTAL
        // The sidebar has a fixed width; the grid's scroll view takes the remaining width through
        // weight 1.
        body.addView(sidebar(sections),
            LinearLayout.LayoutParams(ui.mm(92f), -1).apply { marginEnd = ui.mm(5f) })
        grid = LinearLayout(act)
        grid.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(act)
        scroll.addView(grid)
        scroll.isVerticalScrollBarEnabled = false
        body.addView(scroll, LinearLayout.LayoutParams(0, -1, 1f))
        // A height of 0 with weight 1 lets the body fill everything below the header.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = ui.mm(4f) })

        dialog.setContentView(root)
        // Clearing thumbs makes the next show load every thumbnail again from the disk cache or by
        // rendering.
        dialog.setOnDismissListener {
            thumbs.clear()
        }
        dialog.show()
        fill()
    }

    /**
     * The stroke is set only when its width is positive, so col is ignored when no stroke is
     * requested.
     */
    private fun round(c: Int, r: Float = 4f, stroke: Int = 0, col: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            setColor(c)
            cornerRadius = ui.sp(r)
            if (stroke > 0) setStroke(stroke, col)
        }
    }

    /**
     * Start alignment makes labels follow the layout direction, so they move to the right edge
     * when the layout is right-to-left.
     */
    private fun text(t: String, sp: Float, c: Int = -1, bold: Boolean = false): TextView {
        return ui.label(t, sp, c, bold).apply {
            textAlignment = View.TEXT_ALIGNMENT_VIEW_START
        }
    }

    private fun header(): View {
        val row = LinearLayout(act)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL

        val title = LinearLayout(act)
        title.orientation = LinearLayout.VERTICAL
        title.addView(text(Strings.t("mynotes"), 8.5f, -1, true))
        // count is assigned here but filled in by fill.
        count = text("", 4f, muted)
        title.addView(count)
        row.addView(title, LinearLayout.LayoutParams(0, -2, 1f))

        val search = EditText(act)
        search.hint = "🔍  " + Strings.t("searchnotes")
        search.setHintTextColor(muted)
        search.setTextColor(-1)
        search.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.sp(4.6f))
        search.background = round(panel, 6f, 2, line)
        search.setPadding(ui.mm(4f), 0, ui.mm(4f), 0)
        search.isSingleLine = true
        search.inputType = InputType.TYPE_CLASS_TEXT
        search.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        // Each edit runs fill synchronously. That rebuilds every card and starts a new sweep,
        // while bitmaps already in thumbs are reused.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                query = s?.toString()?.trim() ?: ""
                fill()
            }
        })
        val searchLp = LinearLayout.LayoutParams(ui.mm(90f), ui.mm(13f))
        searchLp.marginEnd = ui.mm(3f)
        row.addView(search, searchLp)

        // The lateinit local lets the click lambda update the chip it belongs to, even though the
        // chip is only assigned after chip returns.
        lateinit var sortBtn: TextView
        sortBtn = chip(Strings.t("sortrecent")) {
            // Each tap flips between name and recency order, and the label always names the mode
            // now in effect.
            byName = !byName
            sortBtn.text = Strings.t(if (byName) "sortname" else "sortrecent")
            fill()
        }
        row.addView(sortBtn, LinearLayout.LayoutParams(-2, ui.mm(13f)).apply {
            marginEnd = ui.mm(3f)
        })

        // Closing through this chip also triggers the dismiss listener, which clears thumbs.
        row.addView(chip("✕  " + Strings.t("close")) { dialog.dismiss() },
            LinearLayout.LayoutParams(-2, ui.mm(13f)))
        return row
    }

    private fun chip(t: String, onTap: () -> Unit): TextView {
        return text(t, 4.4f).apply {
            gravity = Gravity.CENTER
            setPadding(ui.mm(5f), 0, ui.mm(5f), 0)
            background = round(panel, 6f, 2, line)
            isClickable = true
            setOnClickListener { onTap() }
        }
    }

    /**
     * Builds one uppercase heading per section followed by its action rows, all inside a scroll
     * view with a rounded panel background.
     */
    private fun sidebar(sections: List<Section>): View {
        val scrollContent = LinearLayout(act)
        scrollContent.orientation = LinearLayout.VERTICAL
        scrollContent.setPadding(ui.mm(3f), ui.mm(3f), ui.mm(3f), ui.mm(3f))
        for (sec in sections) {
            // Locale.ROOT keeps the uppercasing independent of the device locale.
            scrollContent.addView(text(sec.title.uppercase(Locale.ROOT), 3.4f, muted, true).apply {
                setPadding(ui.mm(2f), ui.mm(3f), ui.mm(2f), ui.mm(1.2f))
                letterSpacing = 0.06f
            })
            for (a in sec.actions) {
                val item = LinearLayout(act)
                item.orientation = LinearLayout.HORIZONTAL
                item.gravity = Gravity.CENTER_VERTICAL
                item.setPadding(ui.mm(2.5f), 0, ui.mm(2.5f), 0)
                // The white rounded mask confines the ripple to the rounded shape, and the row has
                // no resting color.
                item.background = RippleDrawable(
                    ColorStateList.valueOf(Color.argb(60, 255, 255, 255)), null,
                    round(Color.WHITE, 3f)
                )
                item.isClickable = true
                item.setOnClickListener {
                    // The notes dialog closes before the action runs, for every sidebar action.
                    dialog.dismiss()
                    a.run()
                }
                item.addView(text(a.glyph, 5.2f).apply {
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(ui.mm(9f), -1))
                item.addView(text(a.caption, 4.4f).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setPadding(ui.mm(2f), 0, 0, 0)
                }, LinearLayout.LayoutParams(0, -1, 1f))
                scrollContent.addView(item,
                    LinearLayout.LayoutParams(-1, ui.mm(11.5f)))
            }
        }
        val scroll = ScrollView(act)
        scroll.addView(scrollContent)
        scroll.background = round(panel, 5f)
        scroll.isVerticalScrollBarEnabled = false
        return scroll
    }

    /**
     * A null result from listFiles, such as for a missing directory, becomes an empty list. The
     * search is a case-insensitive substring match on the base name; for example, query "plan"
     * matches "Project Plan.sbnote". Sorting is by lowercase name, or by newest modification time
     * first.
     */
    private fun files(): List<File> {
        var list = dir.listFiles { f -> f.name.endsWith(".sbnote") }?.toList() ?: emptyList()
        val q = query
        if (q.isNotEmpty()) list = list.filter { it.nameWithoutExtension.contains(q, true) }
        list = if (byName) list.sortedBy { it.nameWithoutExtension.lowercase(Locale.ROOT) }
        else list.sortedByDescending { it.lastModified() }
        return list
    }

    /**
     * The count line lists dir again without the query, so it always shows the total number of
     * notes, not the number of matches.
     */
    private fun fill() {
        grid.removeAllViews()
        val list = files()
        count.text = "${dir.listFiles { f -> f.name.endsWith(".sbnote") }?.size ?: 0} ${Strings.t("notescount")}"
        val cells = ArrayList<View>()
        // The new-note card takes the first cell only when no search is active.
        if (query.isEmpty()) cells.add(newCard())
        for (f in list) cells.add(noteCard(f))
        // The no-match message appears only during a search. Without a query, an empty directory
        // still shows the new-note card.
        if (list.isEmpty() && query.isNotEmpty()) {
            grid.addView(text(Strings.t("nomatch"), 5f, muted).apply {
                setPadding(ui.mm(2f), ui.mm(6f), 0, 0)
            })
        }
        var row: LinearLayout? = null
        // A new row starts at every multiple of cols. For example, 6 cells with cols 4 give a row
        // of 4 and a row of 2.
        for ((i, cell) in cells.withIndex()) {
            if (i % cols == 0) {
                row = LinearLayout(act)
                row.orientation = LinearLayout.HORIZONTAL
                grid.addView(row, LinearLayout.LayoutParams(-1, -2))
            }
            row!!.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply {
                setMargins(ui.mm(1.6f), ui.mm(1.6f), ui.mm(1.6f), ui.mm(1.6f))
            })
        }
        // ragged last grid row: keep card widths stable
        val rem = cells.size % cols
        // With 6 cells, rem is 2, so two invisible spacers with the same weight and horizontal
        // margins are added. The two real cards then keep a quarter width instead of stretching.
        if (rem != 0) for (i in 0 until cols - rem) {
            // row is non-null here because a non-zero rem means at least one cell was placed.
            row!!.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f).apply {
                setMargins(ui.mm(1.6f), 0, ui.mm(1.6f), 0)
            })
        }
        // Only files that passed the filter are swept, in their displayed order.
        loadThumbs(list)
    }

    /**
     * Height is forced to width × 9 / 16 with integer division; for example, a width of 400 px
     * gives a height of 225 px.
     */
    private inner class Frame16x9 : FrameLayout(act) {
        override fun onMeasure(wSpec: Int, hSpec: Int) {
            // width-driven cards: fixed 16:9 ratio from the parent's width
            val w = MeasureSpec.getSize(wSpec)
            super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(w * 9 / 16, MeasureSpec.EXACTLY))
        }
    }

    /**
     * The new-note card has an accent outline and a "+" tile; tapping it dismisses the dialog and
     * then calls newNote.
     */
    private fun newCard(): View {
        val card = LinearLayout(act)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(ui.mm(2f), ui.mm(2f), ui.mm(2f), ui.mm(2.5f))
        card.background = round(bg, 5f, 3, ui.accent)
        card.isClickable = true
        card.setOnClickListener {
            dialog.dismiss()
            newNote()
        }
        val thumb = Frame16x9()
        thumb.background = round(Color.argb(40, 0, 170, 190), 4f)
        thumb.addView(text("+", 22f, ui.accent, true).apply {
            gravity = Gravity.CENTER
            textAlignment = View.TEXT_ALIGNMENT_CENTER
        }, FrameLayout.LayoutParams(-1, -1))
        card.addView(thumb, LinearLayout.LayoutParams(-1, -2))
        card.addView(text(Strings.t("newnote"), 4.8f, -1, true).apply {
            setPadding(ui.mm(1f), ui.mm(2f), 0, 0)
        })
        card.addView(text(Strings.t("newnotesub"), 3.6f, muted).apply {
            setPadding(ui.mm(1f), 0, 0, 0)
        })
        return card
    }

    /**
     * current() is called once per card. The matching card gets an accent stroke of width 4 and an
     * overlay label; other cards get no stroke.
     */
    private fun noteCard(f: File): View {
        val isCurrent = f == current().first
        val card = LinearLayout(act)
        card.orientation = LinearLayout.VERTICAL
        card.setPadding(ui.mm(2f), ui.mm(2f), ui.mm(2f), ui.mm(2.5f))
        card.background = round(this.card, 5f, if (isCurrent) 4 else 0, ui.accent)
        card.isClickable = true
        card.setOnClickListener {
            dialog.dismiss()
            // Tapping the already-current note only closes the dialog and does not reopen the
            // note.
            if (!isCurrent) open(f)
        }
        card.isLongClickable = true
        // Returning true consumes the long press, so no click follows it.
        card.setOnLongClickListener {
            more(f)
            true
        }
        val img = ImageView(act)
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        // The bitmap appears at once only if thumbs holds this file's exact path and mtime key.
        // Otherwise the image stays empty until putThumb fills it.
        thumbs[key(f)]?.let { img.setImageBitmap(it) }
        val thumb = Frame16x9()
        thumb.background = round(Color.rgb(16, 24, 42), 4f)
        // Clipping to the background outline trims the center-cropped image to the rounded
        // corners.
        thumb.clipToOutline = true
        thumb.outlineProvider = ViewOutlineProvider.BACKGROUND
        thumb.addView(img, FrameLayout.LayoutParams(-1, -1))
        if (isCurrent) {
            thumb.addView(text(Strings.t("opennow"), 3.4f, -1, true).apply {
                background = round(ui.accent, 3f)
                setPadding(ui.mm(2f), ui.mm(0.6f), ui.mm(2f), ui.mm(0.6f))
            }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply {
                setMargins(ui.mm(1.5f), ui.mm(1.5f), 0, 0)
            })
        }
        card.addView(thumb, LinearLayout.LayoutParams(-1, -2))

        val meta = LinearLayout(act)
        meta.orientation = LinearLayout.HORIZONTAL
        meta.gravity = Gravity.CENTER_VERTICAL
        val left = LinearLayout(act)
        left.orientation = LinearLayout.VERTICAL
        left.setPadding(ui.mm(1f), ui.mm(1.6f), 0, 0)
        left.addView(text(f.nameWithoutExtension, 4.6f, -1, true).apply {
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        })
        left.addView(text(whenText(f.lastModified()), 3.6f, muted).apply {
            maxLines = 1
        })
        meta.addView(left, LinearLayout.LayoutParams(0, -2, 1f))
        meta.addView(text("⋯", 7f, muted).apply {
            gravity = Gravity.CENTER
            isClickable = true
            setOnClickListener { more(f) }
        }, LinearLayout.LayoutParams(ui.mm(11f), ui.mm(11f)))
        card.addView(meta)

        // These views are registered so that a thumbnail arriving later from the sweep updates
        // this card.
        images[key(f)] = img
        // The date label is the second child of the left column, under the name.
        infos[key(f)] = (meta.getChildAt(0) as LinearLayout)
            .getChildAt(1) as TextView
        return card
    }

    /**
     * The result is "today HH:mm" for the same calendar day. It is "yesterday HH:mm" when fewer
     * than two whole days have elapsed and the day-of-year is one less. Otherwise it is
     * yyyy-MM-dd. For example, with now at 10:00 on day 100 and the file at 23:00 on day 99,
     * daysAgo is 0 and the difference is 1, so the result is "yesterday 23:00".
     */
    private fun whenText(ms: Long): String {
        val cal = Calendar.getInstance()
        val file = Calendar.getInstance()
        file.timeInMillis = ms
        val time = SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(ms))
        // 86,400,000 ms is one day; the division truncates, so 47 hours counts as 1.
        val daysAgo = ((cal.timeInMillis - ms) / 86_400_000L).toInt()
        return when {
            cal.get(Calendar.YEAR) == file.get(Calendar.YEAR) &&
                cal.get(Calendar.DAY_OF_YEAR) == file.get(Calendar.DAY_OF_YEAR) ->
                Strings.t("today") + " " + time
            daysAgo <= 1 && cal.get(Calendar.DAY_OF_YEAR) - file.get(Calendar.DAY_OF_YEAR) == 1 ->
                Strings.t("yesterday") + " " + time
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date(ms))
        }
    }

    /**
     * The menu for one note offers open, rename, duplicate and delete. Each choice closes this
     * menu first.
     */
    private fun more(f: File) {
        ui.dialog(f.nameWithoutExtension) { body, d ->
            body.addView(ui.rowButton("📂  " + Strings.t("opennote"), null, true) {
                d.dismiss()
                dialog.dismiss()
                // Like a card tap, this closes the notes dialog and opens the note only if it is
                // not the current one.
                if (f != current().first) open(f)
            })
            body.addView(ui.rowButton("✎  " + Strings.t("rename")) {
                d.dismiss()
                askName(f)
            })
            body.addView(ui.rowButton("⧉  " + Strings.t("duplicate")) {
                d.dismiss()
                duplicate(f)
            })
            body.addView(ui.rowButton("🗑  " + Strings.t("deletenote")) {
                d.dismiss()
                ui.dialog(Strings.t("confirmdelete")) { b2, d2 ->
                    b2.addView(ui.label(f.nameWithoutExtension, 5f, ui.sub))
                    b2.addView(ui.rowButton(Strings.t("deletenote")) {
                        d2.dismiss()
                        // fill lists dir again, so the card disappears only if the file is already
                        // gone when fill runs.
                        delete(f)
                        Telemetry.use("note.delete")
                        fill()
                    }.apply { background = ui.round(Color.rgb(190, 55, 55)) })
                }.show()
            })
        }.show()
    }

    /**
     * On an error the dialog stays open and shows a message. It closes without renaming when the
     * name is unchanged, and it rebuilds the grid only after rename returns true.
     */
    private fun askName(f: File) {
        ui.dialog(Strings.t("rename")) { body, d ->
            val edit = EditText(act)
            edit.setText(f.nameWithoutExtension)
            edit.setSelectAllOnFocus(true)
            edit.setTextColor(-1)
            edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.sp(5.5f))
            edit.isSingleLine = true
            edit.background = ui.round(ui.tile, 3f)
            edit.setPadding(ui.mm(3f), ui.mm(2f), ui.mm(3f), ui.mm(2f))
            edit.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
            body.addView(edit, LinearLayout.LayoutParams(-1, -2))
            val err = ui.label("", 4f, Color.rgb(255, 130, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t("ok"), null, true) {
                val name = edit.text.toString().trim()
                when {
                    // This rejects an empty name or any of the characters listed in the string:
                    // backslash, slash, colon, asterisk, question mark, double quote, angle
                    // brackets and pipe.
                    name.isEmpty() || name.any { it in "\\/:*?\"<>|" } ->
                        err.text = Strings.t("badname")
                    name == f.nameWithoutExtension ->
                        d.dismiss()
                    // The existence check runs before the rename callback, so the callback is
                    // never asked to overwrite another note.
                    File(dir, "$name.sbnote").exists() ->
                        err.text = Strings.t("nameexists")
                    rename(f, name) -> {
                        d.dismiss()
                        Telemetry.use("note.rename")
                        fill()
                    }
                    else -> err.text = Strings.t("savefailed")
                }
            })
            edit.requestFocus()
        }.show()
    }

    /**
     * The first free name is picked by counting up. For example, if "Plan (2)" exists, "Plan (3)"
     * is tried next. The name is chosen on the calling thread, and the copy runs on io.
     */
    private fun duplicate(f: File) {
        var target = File(dir, "${f.nameWithoutExtension} (2).sbnote")
        var i = 2
        while (target.exists()) target = File(dir, "${f.nameWithoutExtension} (${++i}).sbnote")
        io.execute {
            try {
                // copyTo does not overwrite by default, so it throws if the target has appeared
                // meanwhile; that exception is reported through Telemetry.fail.
                f.copyTo(target)
                Telemetry.use("note.duplicate")
                // fill is posted to main because it rebuilds views.
                main.post { fill() }
            } catch (e: Exception) {
                Telemetry.fail("note.duplicate", e)
            }
        }
    }

    // Thumbnails: PNG cache in the app cache dir, keyed by path hash + mtime.
    // The current note renders live; others decode the on-disk cache or load
    // the note off-thread and render its first page, filling cards in as they land.
    private fun key(f: File) = f.absolutePath + "@" + f.lastModified()

    /**
     * Creates the cache directory and reads current() once, so the whole sweep uses one snapshot.
     * Files whose key is already in thumbs are skipped, and the sweep starts at index 0.
     */
    private fun loadThumbs(list: List<File>) {
        val cacheDir = File(act.cacheDir, "thumbs").apply { mkdirs() }
        val (curFile, curNote) = current()
        val todo = list.filter { !thumbs.containsKey(key(it)) }
        loadThumbsNext(todo, curFile, curNote, cacheDir, 0)
    }

    /**
     * The name is the hex of the path's String.hashCode plus the mtime, so any modification yields
     * a new cache name.
     */
    private fun thumbCacheFile(cacheDir: File, f: File): File {
        val safe = Integer.toHexString(f.absolutePath.hashCode())
        return File(cacheDir, "${safe}_${f.lastModified()}.png") // keyed by path hash+mtime
    }

    /**
     * If the dialog has closed, the bitmap is recycled and not stored. A pages value of 0 means
     * the count is unknown and leaves the date label as it is.
     */
    private fun putThumb(f: File, bm: Bitmap, pages: Int) {
        if (!dialog.isShowing) {
            bm.recycle()
            return
        }
        thumbs[key(f)] = bm
        images[key(f)]?.setImageBitmap(bm)
        if (pages > 0) infos[key(f)]?.text = whenText(f.lastModified()) + "  ·  " + pages +
            " " + Strings.t("pagescount")
    }

    /**
     * Each step handles one file and schedules the next, so thumbnails arrive in displayed order.
     * The dialog check at every step ends the chain after dismissal.
     */
    private fun loadThumbsNext(todo: List<File>, curFile: File, curNote: Note, cacheDir: File, i: Int) {
        if (i >= todo.size || !dialog.isShowing) return
        val f = todo[i]
        // The current note is rendered from the in-memory Note that current returned, not from
        // disk or cache, and it runs on the calling thread.
        if (f == curFile) {
            try {
                // 480×270 matches the 16:9 card frame. An empty board1 throws here, and the catch
                // below absorbs it.
                val bm = PageRenderer.render(curNote, curNote.board1[0], 480, 270, false)
                putThumb(f, bm, curNote.board1.size)
            } catch (e: Throwable) { Telemetry.fail("notes.thumb", e) } // OutOfMemory etc must not abort the sweep
            // Posting the next step, rather than calling it directly, lets this call return so the
            // main thread gets to run between renders.
            main.post { loadThumbsNext(todo, curFile, curNote, cacheDir, i + 1) }
            return
        }
        // The cache lookup and decoding happen off the main thread.
        io.execute {
            val cache = thumbCacheFile(cacheDir, f)
            val bm = if (cache.exists()) BitmapFactory.decodeFile(cache.absolutePath) else null
            // cached pages hint rides in a sibling marker file ("..._pN")
            val pages = cache.parentFile?.listFiles { _, name ->
                name.startsWith(cache.nameWithoutExtension + "_p")
            }?.firstOrNull()?.name?.substringAfterLast("_p")?.toIntOrNull() ?: 0
            // pages was parsed from a marker file named after the PNG plus "_pN"; for example,
            // "<name>_p3" yields 3, and a missing marker yields 0.
            if (bm != null) {
                main.post {
                    putThumb(f, bm, pages)
                    loadThumbsNext(todo, curFile, curNote, cacheDir, i + 1)
                }
            } else {
                // Any Exception while loading is turned into null, and the card keeps an empty
                // thumbnail.
                val note = try {
                    NoteStore.load(f)
                } catch (e: Exception) {
                    null
                }
                // Rendering and putThumb run on main, because they touch the note's bitmap and the
                // card views.
                main.post {
                    var made: Bitmap? = null
                    if (note != null && note.board1.isNotEmpty()) {
                        try {
                            made = PageRenderer.render(note, note.board1[0], 480, 270, false)
                        } catch (e: Throwable) {
                        } // never kill the sweep
                        made?.let { bm ->
                            putThumb(f, bm, note.board1.size)
                            // Writing back happens on io. First every file with this path-hash
                            // prefix is deleted, which removes older PNGs and markers. Then the
                            // PNG is written, then an empty marker whose name carries the page
                            // count. Failures are ignored.
                            io.execute {
                                try { // old key's PNG+marker must die, or they accumulate per edit
                                    val prefix = Integer.toHexString(f.absolutePath.hashCode()) + "_"
                                    cacheDir.listFiles { _, n -> n.startsWith(prefix) }?.forEach { it.delete() }
                                    FileOutputStream(cache).use { bm.compress(Bitmap.CompressFormat.PNG, 90, it) }
                                    File(cacheDir, cache.nameWithoutExtension + "_p" + note.board1.size)
                                        .writeText("")
                                } catch (_: Exception) {
                                }
                            }
                        }
                    }
                    // The sweep advances whether or not a bitmap was made, so one bad note never
                    // stops the rest.
                    loadThumbsNext(todo, curFile, curNote, cacheDir, i + 1)
                }
            }
        }
    }
}
