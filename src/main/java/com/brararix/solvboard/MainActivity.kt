/*
 * The start and hub of the app: builds the board screen (BoardView with the InstrumentLayer over
 * it and a bar of tiles), opens the last note, saves it after every edit and in onPause, and hands
 * the note actions of NotesHome to the feature methods. Feature screens live in the files beside
 * this one (MainActivityTools.kt, MainActivityMedia.kt, MainActivityAssistant.kt,
 * MainActivityCapture.kt) as extensions of this class. Results of system pickers come back through
 * startForResult, keyed by a request code of their own.
 */
package com.brararix.solvboard

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.brararix.solvboard.board.BoardConfig
import com.brararix.solvboard.board.BoardView
import com.brararix.solvboard.board.InstrumentLayer
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.Lesson
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.NoteStore
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.model.addAsset
import com.brararix.solvboard.ui.MathInk
import com.brararix.solvboard.ui.NotesHome
import com.brararix.solvboard.ui.Phones
import com.brararix.solvboard.ui.SmartInk
import com.brararix.solvboard.ui.Sounds
import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.TouchFrameLayout
import com.brararix.solvboard.ui.Ui
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : Activity() {
    lateinit var ui: Ui
    val main = Handler(Looper.getMainLooper())
    lateinit var prefs: Prefs
    val io: ExecutorService = Executors.newSingleThreadExecutor()
    lateinit var root: TouchFrameLayout
    lateinit var board: BoardView
    lateinit var instruments: InstrumentLayer
    lateinit var bar: LinearLayout
    val lesson = Lesson()
    lateinit var notesDir: File
    lateinit var noteFile: File
    /** Names already drawn by the random picker, cleared when the names change. */
    val picked = ArrayList<String>()
    var showChips: (() -> Unit)? = null
    var timerMinutes = 5
    /** Pen slot that the pen tool draws with. */
    var slot = 0
    /** Handwriting and math pens, set up by the media part (MainActivityMedia.kt). */
    val smartOn get() = smartInk?.mode != null
    var smartInk: SmartInk? = null
    var mathInk: MathInk? = null
    lateinit var phones: Phones
    private val tiles = HashMap<String, Ui.Tile>()
    private lateinit var pageLabel: TextView
    private val results = HashMap<Int, (Int, Intent?) -> Unit>()
    /** Note files renamed away or deleted: a save still queued for one of them is dropped. */
    private val retired = Collections.synchronizedSet(HashSet<File>())
    private var nextRequest = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        current = WeakReference(this)
        prefs = Prefs(this)
        Strings.lang = prefs.lang
        Telemetry.init(this)
        Telemetry.device = DeviceFactsSource(this)
        Sounds.init(this)
        val pxPerMm = Screen.pxPerMm(this, prefs)
        ui = Ui(this, pxPerMm * Screen.uiScale(this, prefs))
        root = TouchFrameLayout(this)
        root.setBackgroundColor(ui.bgPanel)
        board = BoardView(this, object : BoardConfig {
            override val pxPerMm get() = Screen.pxPerMm(this@MainActivity, prefs)
            override val eraserMm get() = prefs.eraserMm.toFloat()
            override val handEraserMm get() = prefs.handEraserMm.toFloat()
        })
        instruments = InstrumentLayer(this, pxPerMm, Screen.uiScale(this, prefs)) { prefs.handEraserMm.toFloat() }
        board.instruments = instruments
        board.snapper = { x, y -> instruments.snap(x, y) }
        instruments.onArc = { board.addScreenStroke(it) }
        instruments.arcStyle = { board.penColor to board.penWidth }
        savedInstanceState?.getString("instruments")?.let { instruments.restore(it) }
        board.onStat = { Telemetry.use(it) }
        instruments.onUse = { Telemetry.use(it) }
        board.tool = Tool.values().getOrElse(prefs.tool) { Tool.Pen }
        board.autoShapes = prefs.autoShapes
        board.holdSnap = prefs.holdSnap
        board.fingerZoom = prefs.fingerZoom
        applyPen(slot)
        board.onEdited = { recordLesson(); saveNote(); refreshBar() }
        board.onPageChanged = { recordLesson(); refreshBar() }
        board.onSelection = { showSelectionBar(it) }
        root.addView(board, FrameLayout.LayoutParams(-1, -1))
        root.addView(instruments, FrameLayout.LayoutParams(-1, -1))
        bar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        root.addView(HorizontalScrollView(this).apply { addView(bar) },
            FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        buildBar()
        setContentView(root)
        notesDir = File(filesDir, "notes").apply { mkdirs() }
        val last = prefs.lastNote?.let { File(it) }?.takeIf { it.exists() }
        if (!openNote(last ?: newestNote())) newNote()
        initMedia()
        if (savedInstanceState == null) handleIntent(intent)
        Updater(this, ui, io, main).check(silent = true)
        if (!prefs.askedSize) askScreenSize()
        startBubble()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /** A captured picture ("capture") or a screenshot asked for by the bubble or LiveInk. */
    private fun handleIntent(i: Intent) {
        i.getStringExtra("capture")?.let { addCapture(it) }
        if (i.getBooleanExtra("screenshot", false)) startCapture()
    }

    /** The instruments on the board stay when Settings recreates the activity. */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("instruments", instruments.state())
    }

    override fun onPause() {
        super.onPause()
        saveNote()
    }

    override fun onDestroy() {
        super.onDestroy()
        io.shutdown()
        if (current?.get() === this) current = null
    }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /** Facts about this device for Telemetry batches. */
    fun deviceFacts(): Map<String, String> = mapOf(
        "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
        "sdk" to Build.VERSION.SDK_INT.toString(),
        "screen" to "${resources.displayMetrics.widthPixels}x${resources.displayMetrics.heightPixels}",
        "inches" to "%.1f".format(Locale.ROOT, Screen.inches(this, prefs)),
        "lang" to Strings.lang,
    )

    /** Starts intent for a result that comes back to done (resultCode, data). */
    fun startForResult(intent: Intent, done: (Int, Intent?) -> Unit) {
        val code = nextRequest++
        startActivityForResult(intent, code)
        results[code] = done
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        results.remove(requestCode)?.invoke(resultCode, data)
    }

    /** Request 61 is the phones' Wi-Fi name question (Phones.askWifiFirst). */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 61) phones.permissionResult()
    }

    // ---------------------------------------------------------------- board bar

    private fun buildBar() {
        bar.removeAllViews()
        tiles.clear()
        fun add(key: String, glyph: String, caption: String, onTap: () -> Unit) =
            ui.tile(glyph, caption, onTap).also { tiles[key] = it; bar.addView(it, ui.lp()) }
        for (i in 0 until 3) add("pen$i", "✎", Strings.t("pen")) {
            if (board.tool == Tool.Pen && slot == i) showPenOptions(i) else { applyPen(i); setTool(Tool.Pen) }
        }
        add("highlighter", "▬", Strings.t("highlighter")) { setTool(Tool.Highlighter) }
        add("eraser", "⌫", Strings.t("eraser")) { setTool(Tool.Eraser) }
        add("laser", "✦", Strings.t("laser")) { setTool(Tool.Laser) }
        add("select", "⬚", Strings.t("select")) { setTool(Tool.Select) }
        add("smart", "✍", Strings.t("smart")) { toggleSmart() }.setOnLongClickListener { smartLanguage(); true }
        add("undo", "↶", Strings.t("undo")) { board.undo() }
        add("redo", "↷", Strings.t("redo")) { board.redo() }
        add("tools", "📐", Strings.t("tools")) { showTools() }
        add("insert", "＋", Strings.t("insertmenu")) { showInsert() }
        add("assistant", "✨", Strings.t("assistant")) { showAssistant() }
        add("prev", "◀", Strings.t("prevpage")) { board.prevPage() }
        pageLabel = ui.label("", 5f).apply { gravity = Gravity.CENTER }
        bar.addView(pageLabel, ui.lp())
        add("next", "▶", Strings.t("nextpage")) { board.nextPage() }
        add("newpage", "＋", Strings.t("newpage")) { board.newPage() }
        add("menu", "☰", Strings.t("menubtn")) { showMenuHome() }
        refreshBar()
    }

    fun setTool(t: Tool) {
        board.tool = t
        prefs.tool = t.ordinal
        refreshBar()
    }

    /** Makes pen slot i the board's pen colour and width; unsaved slots use the defaults. */
    fun applyPen(i: Int) {
        slot = i
        val (c, w) = prefs.pen(i) ?: DefaultPens[i]
        board.penColor = c
        board.penWidth = w
        refreshBar()
    }

    fun refreshBar() {
        if (!::pageLabel.isInitialized) return
        for (i in 0 until 3) tiles["pen$i"]?.apply {
            on = board.tool == Tool.Pen && slot == i
            glyphView.setTextColor((prefs.pen(i) ?: DefaultPens[i]).first)
        }
        tiles["highlighter"]?.on = board.tool == Tool.Highlighter
        tiles["eraser"]?.on = board.tool == Tool.Eraser
        tiles["laser"]?.on = board.tool == Tool.Laser
        tiles["select"]?.on = board.tool == Tool.Select
        tiles["smart"]?.on = smartOn
        pageLabel.text = "${board.pageIndex + 1} / ${board.note.board1.size}"
    }

    private fun recordLesson() {
        if (prefs.recordLesson) lesson.record(board.page, SystemClock.uptimeMillis())
    }

    // ---------------------------------------------------------------- notes

    /** Opens file as the board's note; a file that does not load leaves the board as it was. */
    fun openNote(file: File?): Boolean {
        if (file == null) return false
        val n = try { NoteStore.load(file) } catch (e: Exception) {
            Telemetry.fail("note.load", e); return false
        }
        showNote(n, file)
        return true
    }

    fun newNote() {
        val name = SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.ROOT).format(Date())
        val f = freeNoteFile(name)
        showNote(Note(name = f.nameWithoutExtension).apply { background = prefs.background }, f)
        saveNote()
    }

    /** The most recently changed note file, or null when there is none. */
    private fun newestNote(): File? = notesDir.listFiles { f -> f.name.endsWith(NoteStore.Extension) }
        ?.sortedWith(NewestFirst())?.firstOrNull()

    /** A note file named name in the notes folder, or "name (2)", "name (3)"… when it is taken. */
    fun freeNoteFile(name: String): File {
        var f = File(notesDir, name + NoteStore.Extension)
        var i = 1
        while (f.exists()) f = File(notesDir, "$name (${++i})" + NoteStore.Extension)
        return f
    }

    private fun showNote(n: Note, file: File) {
        retired.remove(file)
        noteFile = file
        prefs.lastNote = file.absolutePath
        lesson.reset()
        lesson.noteId = n.id
        board.note = n
        refreshBar()
    }

    /** Snapshot on the main thread, written on the worker. */
    fun saveNote() {
        if (!::noteFile.isInitialized) return
        val snap = NoteStore.snapshot(board.note)
        val f = noteFile
        io.execute {
            synchronized(retired) {
                if (f in retired) return@execute
                try { NoteStore.save(snap, f) } catch (e: Exception) { Telemetry.fail("note.save", e) }
            }
        }
    }

    fun renameNote(f: File, name: String): Boolean {
        val target = File(f.parentFile, name + NoteStore.Extension)
        synchronized(retired) {
            if (!f.renameTo(target)) return false
            retired.add(f)
            retired.remove(target)
        }
        dropThumbs(f)
        if (f == noteFile) {
            noteFile = target
            board.note.name = name
            prefs.lastNote = target.absolutePath
            saveNote()
        }
        return true
    }

    fun deleteNote(f: File) {
        val n = if (f == noteFile) board.note else try { NoteStore.load(f) } catch (e: Exception) { null }
        n?.let { PdfInk.forget(this, it.id) }
        synchronized(retired) { retired.add(f); f.delete() }
        dropThumbs(f)
        if (f == noteFile) {
            prefs.lastNote = null
            if (!openNote(newestNote())) newNote()
        }
    }

    /** Thumbnails are cached by NotesHome as <hex of the path's hash>_<mtime>.png. */
    private fun dropThumbs(f: File) {
        val prefix = Integer.toHexString(f.absolutePath.hashCode()) + "_"
        File(cacheDir, "thumbs").listFiles { x -> x.name.startsWith(prefix) }?.forEach { it.delete() }
    }

    fun showMenuHome() {
        saveNote()
        fun a(glyph: String, key: String, run: () -> Unit) = NotesHome.Action(glyph, Strings.t(key), run)
        NotesHome(this, ui, io, main, notesDir, { noteFile to board.note },
            { f -> saveNote(); if (!openNote(f)) toast(Strings.t("openfailed")) },
            { saveNote(); newNote() },
            rename = NoteRenamer(this), delete = NoteDeleter(this)
        ).show(listOf(
            NotesHome.Section(Strings.t("thisnote"), listOf(
                a("💾", "savefile") { saveFile() },
                a("📂", "openfile") { openFile() },
                a("🖼", "exportpng") { exportPng() },
                a("📄", "savepdf") { savePdf() },
                a("▶", "replay") { replay() },
            )),
            NotesHome.Section(Strings.t("sharesec"), listOf(
                a("📱", "sharephonesshort") { sharePhones() },
                a("🗳", "newvote") { vote() },
                a("✅", "attendance") { attendance() },
                a("📷", "capture") { startCapture() },
                a("✏", "live") { startLive() },
            )),
            NotesHome.Section(Strings.t("pagesec"), listOf(
                a("🎨", "background") { showBackground() },
                a("▦", "template") { showTemplate() },
                a("📖", "readpage") { readPage() },
                a("🧹", "clearpage") { confirmClear() },
                a("🗑", "deletepage") { board.deletePage() },
            )),
            NotesHome.Section(Strings.t("appsec"), listOf(
                a("✨", "assistant") { showAssistant() },
                a("⚙", "settings") { showSettings() },
                a("🔐", "adminsettings") { adminSettings() },
                a("ℹ", "about") { showAbout() },
                a("✉", "report") { showReport() },
                a("✋", "inputtest") { startActivity(Intent(this, InputTestActivity::class.java)) },
            )),
        ))
    }

    private fun confirmClear() {
        ui.dialog(Strings.t("confirmclear")) { body, dlg ->
            body.addView(ui.rowButton(Strings.t("clearpage"), primary = true) { dlg.dismiss(); board.clearPage() })
            body.addView(ui.rowButton(Strings.t("cancel")) { dlg.dismiss() })
        }.show()
    }

    /** A captured screen (a JPEG path from CaptureService) becomes a new page holding it. */
    private fun addCapture(path: String) {
        val f = File(path)
        val bytes = try { f.readBytes() } catch (e: Exception) { toast(Strings.t("capturefailed")); return }
        board.newPage()
        if (!placePicture(bytes, "jpg", 1f, false)) { board.deletePage(); toast(Strings.t("capturefailed")); return }
        f.delete()
        toast(Strings.t("captured"))
    }

    /**
     * Puts a picture in the middle of the page, as large as share of the page each way allows while
     * keeping its shape; false when the bytes are no picture.
     */
    fun placePicture(bytes: ByteArray, ext: String, share: Float, select: Boolean): Boolean {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return false
        val (x, y, w, h) = fitBox(o.outWidth.toFloat() / o.outHeight, share)
        board.addObject(ImageObj(board.note.addAsset(bytes, ext), x, y, w, h, false, 0f), select)
        return true
    }

    /** x, y, w, h in page fractions of a picture of this aspect centred in share of the page. */
    fun fitBox(aspect: Float, share: Float = 1f): FloatArray {
        val w = share * minOf(1f, aspect / board.pageAspect)
        val h = share * minOf(1f, board.pageAspect / aspect)
        return floatArrayOf((1f - w) / 2f, (1f - h) / 2f, w, h)
    }

    companion object {
        var current: WeakReference<MainActivity>? = null

        /** Colour and width of the three pen slots before the user changes them. */
        val DefaultPens = listOf(
            0xFFFFFFFF.toInt() to 5f,
            0xFFFFD54F.toInt() to 5f,
            0xFFFF5252.toInt() to 5f,
        )

        /** Seconds as MM:SS. */
        fun timerText(s: Int): String = "%02d:%02d".format(Locale.ROOT, s / 60, s % 60)
    }
}
