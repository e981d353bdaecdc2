/*
 * Connects the board to student phones over the local network through one shared ClassServer: it
 * finds the device's private IPv4 addresses, starts the server, and shows QR codes that point at
 * it. The share, vote and attendance flows each pass through askWifiFirst and then base(), which
 * refreshes addrs and starts the server, before opening dialogs that poll server-side objects on
 * the main Handler. Rendering runs on the main thread, while PNG encoding and PDF writing run on
 * io and post back to main. Report writers are closures over an OutputStream that read whichever
 * vote or attendance was last stored in results or attResults, so a button must set that field
 * before it calls export or shareReport. The companion keeps the server, the running vote and
 * attendance, and the address-unlock deadline for every instance.
 */
package com.brararix.solvboard.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.brararix.solvboard.Prefs
import com.brararix.solvboard.Telemetry
import com.brararix.solvboard.ai.Samples
import com.brararix.solvboard.board.BoardView
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.server.ClassServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Everything that reaches the students' phones over the local network:
 * sharing pages by QR code, live votes, attendance, the reports made
 * from them and the administrator settings that guard addresses.
 */
class Phones(
    val act: Activity,
    val ui: Ui,
    private val board: BoardView,
    private val io: ExecutorService,
    val main: Handler,
    private val toast: (String) -> Unit,
    /** Saves a generated file; the last argument is the report kind handed to [writer]. */
    private val export: (mime: String, name: String, kind: String) -> Unit,
    /** Shows a floating window; the returned function closes it. */
    private val float: (title: String, view: View, onClose: () -> Unit) -> () -> Unit
) {
    /**
     * Continuation that askWifiFirst stores when it starts a permission request; permissionResult
     * runs it once and clears it, so a second result does nothing.
     */
    private var afterPermission: (() -> Unit)? = null
    /**
     * The attendance that attWriter reads when a report is exported or shared; each attendance
     * report button sets it right before calling export or shareReport.
     */
    private var attResults: ClassServer.Attendance? = null
    private var bubbleClose: (() -> Unit)? = null
    /**
     * Index into addrs of the address used in QR codes and links; base resets it to 0 when a
     * refreshed list has become shorter than the old index.
     */
    private var pick = 0
    /**
     * The vote that writer reads for the vote PDF and CSV; the result buttons in showButtons set
     * it before exporting or sharing.
     */
    private var results: ClassServer.Vote? = null

    /** Whether this device could reach its own server; null while the check runs. */
    @Volatile var selfOk: Boolean? = null
    /**
     * Blocks a second share while pages are still being rendered and encoded; every way out of the
     * render chain, success or failure, resets it on the main thread.
     */
    private var sharing = false
    /**
     * Last result of addresses(), refreshed by each base() call; qrBlock, help and the attendance
     * bubble index it with pick.
     */
    private var addrs: List<Companion.Addr> = emptyList()
    private val palette = intArrayOf()
    private val hm = SimpleDateFormat("", Locale.ROOT)

    /**
     * Goes through the companion, so every Phones instance uses the same ClassServer kept under
     * the app's files directory in a folder named class.
     */
    private fun server(): ClassServer = Companion.server(act.filesDir)

    /** Starts the server and returns its address, or null when there is no usable network. */
    private fun base(): String? {
        // The list is re-read on each call so that a network change between dialogs is noticed;
        // for example, if the list shrinks from three entries to two while pick is 2, pick falls
        // back to 0.
        addrs = addresses(act)
        if (addrs.isEmpty()) { Telemetry.info("phones.nonetwork"); dialogNoNetwork(); return null }
        if (pick >= addrs.size) pick = 0
        val port = server().start()
        Telemetry.info("phones.addr", "${addrs.size} " + addrs.joinToString(",") { "${it.iface}:${it.kind}" })
        // The reachability check runs in the background, so selfOk is still null when base
        // returns.
        selfCheck(addrs[pick].ip, port)
        return "http://${addrs[pick].ip}:$port"
    }

    /**
     * Called after a permission answer arrives; the field is cleared before the continuation runs,
     * so a continuation that asks again can store a fresh one without it being wiped.
     */
    fun permissionResult() {
        afterPermission?.let { afterPermission = null; it() }
    }

    /**
     * Asks once for the location permission that Android requires before
     * it reveals Wi-Fi names.
     *
     * Returns true when it started a question and will continue via
     * [then]; false when nothing is needed and the caller can go on.
     */
    private fun askWifiFirst(then: () -> Unit): Boolean {
        // Three outcomes: permission already granted, or the question already asked once, both
        // return false and the caller goes on; otherwise an explaining dialog is shown and true
        // tells the caller to stop and wait for then.
        val granted = act.checkSelfPermission(
            android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        if (granted) return false
        val prefs = act.getSharedPreferences("phones", Context.MODE_PRIVATE)
        // The askedWifi flag is saved before the dialog appears, so the explanation is offered
        // once per install even if it is dismissed without an answer.
        if (prefs.getBoolean("askedWifi", false)) return false
        prefs.edit().putBoolean("askedWifi", true).apply()
        // Tells a dismissal through the button apart from any other dismissal, so then runs
        // exactly once: through permissionResult after the system prompt, or through the dismiss
        // listener.
        var asked = false
        val d = ui.dialog(Strings.t("wifiname")) { body, dlg ->
            body.addView(ui.label(Strings.t("wifinamewhy"), 4.6f))
            body.addView(ui.rowButton(Strings.t(""), primary = true) {
                asked = true
                afterPermission = then
                dlg.dismiss()
                // The continuation travels in afterPermission, not in the request code 61, because
                // permissionResult takes no arguments and simply runs whatever was stored.
                act.requestPermissions(arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION), 61)
            })
        }
        // Closing without a decision continues with what was tapped.
        d.setOnDismissListener { if (!asked) then() }
        // True makes the caller return at once; the same action resumes later through then.
        d.show()
        return true
    }

    /** Tries to connect to the chosen address from this device, in the background. */
    private fun selfCheck(ip: String, port: Int) {
        // Resetting to null lets readers tell a check that is still running from an old result for
        // a different address.
        selfOk = null
        // Runs on its own thread; connect gives up after 2000 ms, and any exception, including
        // that timeout, is logged and stored as false. When the address is switched quickly,
        // checks can overlap, and whichever finishes last sets selfOk.
        Thread {
            selfOk = try {
                Socket().use { s -> s.connect(InetSocketAddress(ip, port), 2000) }
                true
            } catch (e: Exception) { Telemetry.fail("phones.selfcheck", e); false }
        }.start()
    }

    private fun dialogNoNetwork() {
        ui.dialog(Strings.t("phones")) { body, _ ->
            body.addView(ui.label(Strings.t("nonetwork"), 5f))
        }.show()
    }

    /**
     * Any kind other than cable or hotspot, including wifi, gets the Wi-Fi label.
     */
    private fun kindName(k: String) = Strings.t(when (k) {
        "cable" -> "netcable"; "hotspot" -> "nethotspot"; else -> "netwifi"
    })

    /**
     * A QR code with the address printed under it, and a button for
     * each network when there is more than one. [seen] counts the phones
     * that opened the page.
     */
    private fun qrBlock(path: String, sizeMm: Float, seen: () -> Int): LinearLayout {
        // Builds, top to bottom: the QR image on a white padded background, the URL forced left to
        // right so digits and dots keep their order in right-to-left layouts, an extra line, and
        // the row of network buttons.
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val img = ImageView(act).apply {
            setBackgroundColor(Color.WHITE); setPadding(ui.mm(2.5f), ui.mm(2.5f), ui.mm(2.5f), ui.mm(2.5f))
        }
        val url = ui.label("", 4.6f, ui.text, true).apply {
            gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR; setPadding(0, ui.mm(2f), 0, 0)
        }
        val extra = ui.label("", 4.2f, ui.sub).apply { gravity = Gravity.CENTER }
        val buttons = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Rebuilds the QR bitmap, the URL text and the network buttons from the current addrs and
        // pick; each network button calls it again so the highlight and the code follow the new
        // choice.
        fun show() {
            // Uses server().port, not the port from base, so the server must already have been
            // started; the path is appended unchanged after the port.
            val u = "http://${addrs[pick].ip}:${server().port}$path"
            img.setImageBitmap(qr(u, ui.mm(sizeMm)))
            url.text = u
            buttons.removeAllViews()
            // With a single address the button row stays empty; with two or more, each button
            // shows the network kind, the Wi-Fi name when known, and the IP, and they share the
            // width equally.
            if (addrs.size > 1) addrs.forEachIndexed { i, a ->
                buttons.addView(ui.rowButton("${kindName(a.kind)}${a.ssid?.let { ": $it" } ?: ""}", a.ip, i == pick) {
                    // pick belongs to this Phones object, so the attendance bubble also switches
                    // to this address on its next tick, because it re-reads addrs[pick] every
                    // second.
                    pick = i
                    selfCheck(a.ip, server().port)
                    Telemetry.use("phones.switch", a.kind)
                    show()
                }.apply { textDirection = View.TEXT_DIRECTION_LTR },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        setMargins(ui.mm(.7f), ui.mm(1.5f), ui.mm(.7f), 0)
                    })
            }
        }
        show()
        // The view box and the bitmap asked from qr() both use sizeMm, so the code is shown at
        // about its natural pixel size.
        col.addView(img, LinearLayout.LayoutParams(ui.mm(sizeMm), ui.mm(sizeMm)))
        col.addView(url)
        col.addView(extra)
        col.addView(buttons, LinearLayout.LayoutParams(-1, -2))
        main.post(QrTick(col, seen, extra, this))
        return col
    }

    /** The Wi-Fi name to join, when one is known, and a reminder to use the same network. */
    private fun help(body: LinearLayout) {
        // Only Wi-Fi entries can carry a network name (see addresses), so this shows the name of
        // the first Wi-Fi address that has one; the same-network reminder is added in every case.
        val known = addrs.firstOrNull { it.ssid != null }
        if (known != null)
            body.addView(ui.label(Strings.t("joinwifi") + " " + known.ssid, 4.4f, ui.text, true).apply {
                setPadding(0, ui.mm(2f), 0, 0)
            })
        body.addView(ui.label(Strings.t("samewifi"), 3.8f, ui.sub).apply {
            setPadding(0, ui.mm(2f), 0, 0)
        })
    }

    // ---- Share to phones -------------------------------------------

    fun share(only: List<Page>? = null, title: String? = null) {
        // If a permission question is started, share is called again with the same arguments once
        // it is answered; a share already running, or no network, ends the call with nothing done.
        if (askWifiFirst { share(only, title) }) return
        if (sharing) return
        if (base() == null) return
        // Set only after base succeeds, so a no-network exit leaves sharing false and a later tap
        // can try again.
        sharing = true
        toast(Strings.t("preparing"))
        Telemetry.use("share.qr")
        val note: Note = board.note
        // Without an explicit list, every page of note.board1 is shared, and the note's name
        // becomes the title.
        val pages = only ?: note.board1.toList()
        val label = title ?: note.name
        val doc = PdfDocument()
        // Pages are rendered on the main thread one by one; PNG encoding
        // and writing the PDF happen on the worker.
        fun next(i: Int, bitmaps: ArrayList<ByteArray>) {
            // The chain ends once every page has been added: the PDF is written and closed on the
            // worker, then stored on the server together with the PNGs. Each page is rendered and
            // drawn into the PDF on main, its PNG is encoded on io, and io posts the next page
            // back to main, so one page bitmap exists at a time and the PNGs keep page order.
            if (i == pages.size) {
                io.execute {
                    try {
                        val out = ByteArrayOutputStream()
                        // The document is closed straight after writing; if writeTo throws, the
                        // catch below reports the failure and clears sharing.
                        doc.writeTo(out)
                        doc.close()
                        val pdf = out.toByteArray()
                        val code = server().addShare(label, bitmaps, pdf)
                        // Size for the log in KiB, for example 600 KiB of PNGs (614400 bytes) plus
                        // a 150 KiB PDF (153600 bytes) gives 768000 / 1024 = 750.
                        val kb = (bitmaps.sumOf { it.size } + pdf.size) / 1024
                        Telemetry.ok("share.qr", "pages=${bitmaps.size}$kb")
                        main.post {
                            sharing = false
                            // The share code from the server becomes the path after the address in
                            // the QR code.
                            showQr(Strings.t("scanqr"), "$code", label)
                        }
                    } catch (t: Throwable) {
                        Telemetry.fail("share.qr", t)
                        main.post {
                            sharing = false
                            toast(Strings.t("sharefailed") + ": " + t.message)
                        }
                    }
                }
                return
            }
            // Each page is rendered at 1920×1080. If rendering fails, the document is closed,
            // sharing is cleared and the chain stops, so the pages already encoded are dropped and
            // nothing is stored.
            val bmp = try { PageRenderer.render(note, pages[i], 1920, 1080) }
                catch (t: Throwable) {
                    Telemetry.fail("share.qr", t); doc.close(); sharing = false
                    toast(Strings.t("sharefailed")); return
                }
            // PDF pages are 1280 wide and keep the bitmap's aspect ratio: a 1920×1080 render gives
            // 1080 × 1280 / 1920 = 720.
            val h = (bmp.height * 1280f / bmp.width).roundToInt()
            // PDF page numbers start at 1, one past the list index.
            val pi = PdfDocument.PageInfo.Builder(1280, h, i + 1).create()
            val pg = doc.startPage(pi)
            // A null source rect scales the whole bitmap into the page rect; the filter flag
            // smooths the downscale from 1920 to 1280.
            pg.canvas.drawBitmap(bmp, null, RectF(0f, 0f, 1280f, h.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
            doc.finishPage(pg)
            io.execute {
                val o = ByteArrayOutputStream()
                // PNG is lossless, so Android ignores the quality value of 100 for it.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, o)
                bitmaps.add(o.toByteArray())
                // The bitmap can be recycled here because it was already drawn into the PDF on
                // main before this task was queued.
                bmp.recycle()
                main.post { next(i + 1, bitmaps) }
            }
        }
        next(0, ArrayList())
    }

    /**
     * Plays the share sound and shows an 85 mm QR code; its counter asks the server how many
     * phones opened this path.
     */
    private fun showQr(title: String, path: String, caption: String) {
        Sounds.share()
        ui.dialog(title) { body, _ ->
            body.addView(qrBlock(path, 85f) { server().visitors(path) }, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.label(caption, 4f, ui.sub).apply {
                gravity = Gravity.CENTER
            })
            help(body)
        }.show()
    }

    // ---- Votes -----------------------------------------------------

    fun vote() {
        // A vote that is still running reopens its live view; otherwise the form opens, and a
        // finished earlier vote shows up there as a link to its results.
        if (askWifiFirst { vote() }) return
        val cur = current
        if (cur != null && !cur.ended) live(cur) else setup(cur)
    }

    /**
     * Text field used by every form here: white text on a rounded tile, top-start gravity, and
     * text direction taken from the first strong character. The multi-line flag is added only when
     * more than one line is requested.
     */
    fun edit(text: String, hint: String, lines: Int): EditText = EditText(act).apply {
        setText(text)
        this.hint = hint
        setTextColor(Color.WHITE)
        setHintTextColor(ui.sub)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.sp(5f))
        inputType = (if (lines > 1) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0) or InputType.TYPE_CLASS_TEXT
        minLines = lines
        gravity = Gravity.TOP or Gravity.START
        background = ui.round(ui.tile, 3f)
        setPadding(ui.mm(3f), ui.mm(2f), ui.mm(3f), ui.mm(2f))
        textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    }

    /** Opens the vote form already filled in. */
    fun voteWith(question: String, options: List<String>, multiple: Boolean) {
        // Opens the form filled with the given question, options and multiple-choice setting,
        // still offering the results of the current vote if there is one.
        setup(current, question, options, multiple)
    }

    /**
     * Holds the form state in locals: multi lives only as long as the form, while the name
     * question and the board-picture choice are saved to the phones preferences on every tap.
     */
    private fun setup(last: ClassServer.Vote?,
                      q0: String = "", opts0: List<String>? = null, multi0: Boolean = false) {
        ui.dialog(Strings.t("vote")) { body, dlg ->
            if (last != null) {
                body.addView(ui.rowButton(Strings.t("lastresults"), last.question) {
                    dlg.dismiss(); live(last)
                })
            }
            body.addView(ui.label(Strings.t("question"), 4.2f, ui.sub))
            val q = edit(q0, Strings.t("questionhint"), 1)
            body.addView(q, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.label(Strings.t("options"), 4.2f, ui.sub).apply {
                setPadding(0, ui.mm(2f), 0, 0)
            })
            // The localized preset string is split into groups, and each group into options at
            // commas; when no options were passed, the first group fills the options box.
            val presets = Strings.t("votepresets").split(*charArrayOf()).map { it.split(',') }
            val opts = edit((opts0 ?: presets[0]).joinToString("\n"), "", 4)
            body.addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                presets.forEach { p ->
                    // Short answers get a wider gap, longer ones a slash.
                    val sep = if (p.any { it.length > 2 }) " / " else "  "
                    // Tapping a preset replaces the whole options box with that preset, one option
                    // per line.
                    addView(ui.rowButton(p.joinToString(sep)) { opts.setText(p.joinToString("\n")) },
                        LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(ui.mm(.6f), 0, ui.mm(.6f), ui.mm(1.5f)) })
                }
            }, LinearLayout.LayoutParams(-1, -2))
            body.addView(opts, LinearLayout.LayoutParams(-1, -2))

            var multi = multi0
            lateinit var kind: View
            // The toggle repaints its own row: it assumes the row is a LinearLayout whose second
            // child is the value text, the same pattern used by the other toggle rows and by
            // toggle().
            kind = ui.rowButton(Strings.t("multichoice"), Strings.t(if (multi0) "" else "off"), multi0) {
                multi = !multi
                (kind as LinearLayout).background = ui.round(if (multi) ui.accent else ui.tile)
                ((kind as LinearLayout).getChildAt(1) as TextView).text = Strings.t(if (multi) "" else "off")
            }
            body.addView(kind)

            val prefs = act.getSharedPreferences("phones", Context.MODE_PRIVATE)
            // Defaults to on and is saved immediately, so the next vote form opens with the last
            // choice even if this vote is never started.
            var ask = prefs.getBoolean("askNames", true)
            lateinit var nameRow: View
            nameRow = ui.rowButton(Strings.t("askname"), Strings.t(if (ask) "asknameon" else "off"), ask) {
                ask = !ask
                prefs.edit().putBoolean("askNames", ask).apply()
                (nameRow as LinearLayout).background = ui.round(if (ask) ui.accent else ui.tile)
                ((nameRow as LinearLayout).getChildAt(1) as TextView).text = Strings.t(if (ask) "asknameon" else "off")
            }
            body.addView(nameRow)

            // Whether a picture of the current page goes with the results; it defaults to on and
            // is saved on each tap.
            var withBoard = prefs.getBoolean("boardPic", true)
            lateinit var picRow: View
            picRow = ui.rowButton(Strings.t("voteboardpic"), Strings.t(if (withBoard) "" else "off"), withBoard) {
                withBoard = !withBoard
                prefs.edit().putBoolean("boardPic", withBoard).apply()
                (picRow as LinearLayout).background = ui.round(if (withBoard) ui.accent else ui.tile)
                ((picRow as LinearLayout).getChildAt(1) as TextView).text = Strings.t(if (withBoard) "" else "off")
            }
            body.addView(picRow)

            val err = ui.label("", 4f, Color.rgb(255, 120, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t("startvote"), primary = true) {
                // Options are trimmed and blank entries dropped; with fewer than two left, an
                // error is shown and the form stays open.
                val seeds = opts.text.toString().split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                if (seeds.size < 2) { err.text = Strings.t("needoptions"); return@rowButton }
                // An empty question is replaced by a localized text that points to the board.
                val question = q.text.toString().trim().ifEmpty { Strings.t("questiononboard") }
                // The network is checked only after the form is valid; with no network the
                // no-network dialog appears and this form stays open.
                if (base() == null) return@rowButton
                // A failure from startVote is shown as the error text instead of closing the form.
                val v = try { server().startVote(question, seeds, multi, ask) }
                        catch (t: Throwable) { err.text = t.message ?: ""; return@rowButton }
                dlg.dismiss()
                // current lives in the companion, so vote() on any Phones instance finds this
                // running vote again.
                current = v
                val j = addrs.getOrNull(pick)
                Telemetry.use("vote.start", "options=${seeds.size} multiple=$multi names=$ask net=${j?.kind}")
                // A picture of the board goes with the results; skipped if rendering fails.
                var bmp: Bitmap? = null
                // The page is rendered at 1280×720; any rendering failure is ignored and the vote
                // goes ahead without a picture.
                if (withBoard) {
                    try {
                        bmp = PageRenderer.render(board.note, board.page, 1280, 720, false)
                    } catch (_: Throwable) {}
                }
                if (bmp != null) {
                    val pic: Bitmap = bmp
                    // PNG encoding runs on io, so v.board is filled in when this task finishes,
                    // after live has already opened.
                    io.execute {
                        val o = ByteArrayOutputStream()
                        pic.compress(Bitmap.CompressFormat.PNG, 100, o)
                        v.board = o.toByteArray()
                        pic.recycle()
                    }
                }
                // Passing true skips the second base() call that live's default argument would
                // make, since base has just succeeded.
                live(v, true)
            })
        }.show()
    }

    /** The voter's name, or a numbered anonymous label when none was asked for. */
    private fun voterName(b: ClassServer.Ballot, k: Int): String {
        // k is the ballot's position in v.list(), so an unnamed third ballot gets the anonymous
        // label followed by 3; the live list and the reports use the same numbering.
        val n = b.name
        return if (n.isEmpty()) Strings.t("anonvoter") + " " + (k + 1) else n
    }

    /**
     * The default argument calls base(), which starts the server and refreshes addrs; when that
     * fails the dialog still shows the bars and the voters, just without a QR code or joining
     * help.
     */
    private fun live(v: ClassServer.Vote, online: Boolean = base() != null) {
        ui.dialog(Strings.t("vote")) { body, dlg ->
            // QR and bars side by side.
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            // Phones can join only while the vote is open and an address exists, so the QR code is
            // left out otherwise.
            if (online && !v.ended) {
                row.addView(qrBlock("${v.id}", 58f) { server().visitors("${v.id}") },
                    LinearLayout.LayoutParams(ui.mm(64f), ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginEnd = ui.mm(4f) })
            }
            val side = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            side.addView(ui.label(v.question, 6f, ui.text, true))
            val bars = Bars(v)
            side.addView(bars, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.mm(3f) })
            val count = ui.label("", 4.5f, ui.sub)
            side.addView(count)
            row.addView(side, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(row)

            val who = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            val scroll = ScrollView(act).apply { addView(who) }
            body.addView(scroll, LinearLayout.LayoutParams(-1, -2))
            if (online && !v.ended) help(body)
            val buttons = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            showButtons(buttons, v, bars, dlg)
            body.addView(buttons)

            // Starting at -1 makes the first tick always build the voter list.
            var seen = -1
            main.postDelayed(object : Runnable {
                override fun run() {
                    // The loop ends on its own once the dialog is closed, because it does not post
                    // itself again.
                    if (!dlg.isShowing) return
                    // The voter list is rebuilt only when the number of ballots plus repeat
                    // attempts changes, while the count and the bars refresh on every 300 ms tick.
                    val n = v.list().size + v.attempts.size
                    if (n != seen) {
                        seen = n
                        liveShowWho(who, v)
                    }
                    count.text = "${v.voters()} ${Strings.t("votes")}"
                    bars.invalidate()
                    main.postDelayed(this, 300)
                }
            }, 300)
        }.show()
    }

    /** Who voted for what, newest first, each with a way to remove the vote. */
    fun liveShowWho(list: LinearLayout, v: ClassServer.Vote) {
        // Rebuilt from scratch each time; repeat attempts come first, then ballots, both newest
        // first.
        list.removeAllViews()
        val people = v.list()
        // Attempts are copied while holding v's monitor, so the list cannot change while the copy
        // is made.
        val tried = synchronized(v) { v.attempts.toList() }
        // With no ballots and no attempts the list stays empty and gets no heading.
        if (people.isEmpty() && tried.isEmpty()) return
        // The heading's eye button calls this again after unlocking or locking, so addresses and
        // device ids appear or hide at once.
        list.addView(headWithEye(Strings.t("voterslist")) { liveShowWho(list, v) })
        val at = SimpleDateFormat("", Locale.ROOT)
        for (a in tried.asReversed()) {
            val name = a.name.ifEmpty { "" }
            // Times are stored in seconds since the epoch and multiplied by 1000 for Date.
            list.addView(ui.label("${Strings.t("triedagain")}: $name${addr(a.ip)}${at.format(Date(a.time * 1000))}",
                4f, Color.rgb(255, 190, 110)).apply { setPadding(ui.mm(2f), ui.mm(.5f), 0, ui.mm(.5f)) })
        }
        val f = SimpleDateFormat("", Locale.ROOT)
        // withIndex runs before reversed, so i stays the ballot's original position and anonymous
        // numbers match the reports even though the newest ballot is on top.
        for ((i, b) in people.withIndex().reversed()) {
            list.addView(ui.rowButton(voterName(b, i),
                "${addr(b.ip)}${f.format(Date(b.time * 1000))}${b.choices.joinToString(", ") { v.options[it] }}") {
                // Tapping a voter opens a dialog that can remove that ballot.
                ui.dialog(Strings.t("removevote")) { body, dlg ->
                    body.addView(ui.label(voterName(b, i), 6f, ui.text, true))
                    // The device id is cut short and masked unless addresses are unlocked.
                    body.addView(ui.label("${Strings.t("phoneaddr")} ${addr(b.ip)}\n" +
                        "${Strings.t("phoneid")} ${if (addressesShown()) b.device.take(8) else "✱✱✱✱"}",
                        4.4f, ui.sub))
                    body.addView(ui.label(Strings.t("removevotehint"), 4f, ui.sub).apply {
                        setPadding(0, ui.mm(2f), 0, ui.mm(2f))
                    })
                    body.addView(ui.rowButton(Strings.t("removevote"), primary = true) {
                        // Removes by device id; the live view picks up the change on its next
                        // tick, because the ballot count changes.
                        v.remove(b.device)
                        Telemetry.use("vote.remove")
                        dlg.dismiss()
                    })
                }.show()
            })
        }
    }

    /**
     * Rebuilt after the vote ends, so the End button is replaced by the report, share and new-vote
     * buttons.
     */
    private fun showButtons(buttons: LinearLayout, v: ClassServer.Vote, bars: Bars, dlg: Dialog) {
        buttons.removeAllViews()
        if (!v.ended) buttons.addView(ui.rowButton(Strings.t("endvote"), primary = true) {
            // After ending, the buttons are rebuilt and the bars redrawn at once, without waiting
            // for the next tick.
            server().endVote(v.id)
            Telemetry.info("vote.end", "voters=${v.voters()} opened=${server().visitors("${v.id}")}")
            showButtons(buttons, v, bars, dlg); bars.invalidate()
        }) else {
            buttons.addView(ui.rowButton(Strings.t("resultspdf")) {
                // results must be set before export, because the export side calls writer with the
                // kind given here.
                results = v; export("application/pdf", "${stamp(Strings.t("votereport"))}.pdf", "votepdf")
            })
            buttons.addView(ui.rowButton(Strings.t("shareqr")) {
                // Shares the same vote PDF as a page that phones can open through a QR code.
                results = v; shareReport("votepdf", v.question)
            })
            buttons.addView(ui.rowButton(Strings.t("resultscsv")) {
                results = v; export("text/csv", "${stamp(Strings.t("votereport"))}.csv", "votecsv")
            })
            // The new form gets this vote as last, so its results stay one tap away.
            buttons.addView(ui.rowButton(Strings.t("newvote")) { dlg.dismiss(); setup(v) })
        }
    }

    // ---- Admin password ---------------------------------------------

    private val adminPrefs: SharedPreferences get() = act.getSharedPreferences("admin", Context.MODE_PRIVATE)

    /**
     * Salt and password are joined with a bar before SHA-256, so the same password saved with a
     * new salt gives a different digest.
     */
    private fun hash(pw: String, salt: String): String =
        MessageDigest.getInstance("SHA-256").digest("$salt|$pw".toByteArray(Charsets.UTF_8))
            .joinToString("") { String.format("", it) }

    /** Until a password has been set, the default one is accepted. */
    private fun adminOk(pw: String): Boolean {
        // Until a password has been saved, the only accepted password is the built-in default
        // compared here.
        val stored = adminPrefs.getString("hash", null) ?: return pw == "admin"
        val salt = adminPrefs.getString("salt", "")!!
        // MessageDigest.isEqual compares the whole arrays instead of stopping at the first byte
        // that differs.
        return MessageDigest.isEqual(hash(pw, salt).toByteArray(Charsets.UTF_8), stored.toByteArray(Charsets.UTF_8))
    }

    /**
     * An edit() field switched to hidden password input and kept left to right.
     */
    private fun pwField(hint: String): EditText = edit("", hint, 1).apply {
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        textDirection = View.TEXT_DIRECTION_LTR
    }

    /** Unlocks full addresses for fifteen minutes; when already unlocked, locks them again. */
    private fun showAddresses(then: () -> Unit) {
        // Locking needs no password: an active unlock is ended by setting the deadline to 0, and
        // then runs straight away.
        if (addressesShown()) { addressesUntil = 0L; then(); return }
        ui.dialog(Strings.t("showaddr")) { body, dlg ->
            val pw = pwField(Strings.t("ipadminpw"))
            body.addView(pw, LinearLayout.LayoutParams(-1, -2))
            val err = ui.label("", 4f, Color.rgb(255, 120, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t(""), primary = true) {
                if (!adminOk(pw.text.toString())) {
                    err.text = Strings.t("wrongpw")
                    Telemetry.info("admin.wrong")
                    return@rowButton
                }
                // The deadline is 15 × 60 × 1000 = 900000 ms from now and sits in the companion,
                // so every view that calls addressesShown or addr follows it.
                addressesUntil = System.currentTimeMillis() + 15 * 60 * 1000L
                Telemetry.use("admin.addresses")
                dlg.dismiss(); then()
            })
        }.show()
    }

    /**
     * Checks run in order: the current password first, then a new one of at least four characters,
     * then the repeat matching; the first failure is shown and nothing is saved.
     */
    fun changeAdmin() {
        ui.dialog(Strings.t("ipadminpw")) { body, dlg ->
            body.addView(ui.label(Strings.t("adminpwhint"), 4f, ui.sub))
            val cur = pwField(Strings.t(""))
            val neu = pwField(Strings.t(""))
            val again = pwField(Strings.t(""))
            for (f in listOf(cur, neu, again)) body.addView(f, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.mm(1.5f)
            })
            val err = ui.label("", 4f, Color.rgb(255, 120, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t("save"), primary = true) {
                val a = neu.text.toString()
                if (!adminOk(cur.text.toString())) { err.text = Strings.t("wrongpw"); return@rowButton }
                if (a.length < 4) { err.text = Strings.t("pwshort"); return@rowButton }
                if (a != again.text.toString()) { err.text = Strings.t("pwdiffer"); return@rowButton }
                // A fresh random salt is stored together with each new hash, so the pair always
                // matches.
                val salt = UUID.randomUUID().toString()
                adminPrefs.edit().putString("salt", salt).putString("hash", hash(a, salt)).apply()
                Telemetry.use("admin.changed")
                toast(Strings.t("pwchanged"))
                dlg.dismiss()
            })
        }.show()
    }

    // ---- Settings ---------------------------------------------------

    /** A row that flips a setting and repaints itself. */
    private fun toggle(title: String, sub: String, get: () -> Boolean, set: (Boolean) -> Unit): View {
        // The state lives behind get and set; the row reads get() after set, so it shows the real
        // result even when set changes nothing.
        lateinit var row: View
        row = ui.rowButton(title,
            Strings.t(if (get()) "" else "off") + (if (sub.isNotEmpty()) sub else ""), get()) {
            set(!get())
            (row as LinearLayout).background = ui.round(if (get()) ui.accent else ui.tile)
            ((row as LinearLayout).getChildAt(1) as TextView).text =
                Strings.t(if (get()) "" else "off") + (if (sub.isNotEmpty()) sub else "")
        }
        return row
    }

    /**
     * A password gate; only a correct password closes it and opens the settings panel.
     */
    fun adminSettings(bubblesChanged: () -> Unit) {
        ui.dialog(Strings.t("adminsettings")) { body, dlg ->
            val pw = pwField(Strings.t("ipadminpw"))
            body.addView(pw, LinearLayout.LayoutParams(-1, -2))
            val err = ui.label("", 4f, Color.rgb(255, 120, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t(""), primary = true) {
                if (!adminOk(pw.text.toString())) {
                    err.text = Strings.t("wrongpw")
                    Telemetry.info("admin.wrong")
                    return@rowButton
                }
                dlg.dismiss()
                Telemetry.use("admin.settings")
                adminPanel(bubblesChanged)
            })
        }.show()
    }

    /**
     * The panel groups the sound settings, the side chosen for the floating bubbles, sample
     * consent, word writing and the admin password change.
     */
    private fun adminPanel(bubblesChanged: () -> Unit) {
        ui.dialog(Strings.t("adminsettings")) { body, dlg ->
            body.addView(ui.label(Strings.t("sounds"), 4.2f, ui.sub))
            body.addView(toggle(Strings.t("sounds"), "", { Sounds.on }, { Sounds.on = it }))
            // Volume steps from 0 to 100 in tens, and each change plays a sample at the new level.
            body.addView(ui.stepper(Strings.t("volume"), Sounds.volume, 0, 100, 10, { "$it%" }) {
                Sounds.volume = it
                Sounds.sample()
            })
            // One toggle for each of the four sound kinds, each with its own label key.
            for ((kind, key) in listOf(Sounds.Kind.Click to "sndclicks", Sounds.Kind.Share to "sndshare",
                    Sounds.Kind.Picker to "sndpicker", Sounds.Kind.Attend to "sndattend")) {
                body.addView(toggle(Strings.t(key), "", { Sounds.enabled(kind) }, { Sounds.enable(kind, it) }))
            }

            body.addView(ui.label(Strings.t("bubblesides"), 4.2f, ui.sub).apply {
                setPadding(0, ui.mm(3f), 0, 0)
            })
            val prefs = Prefs(act)
            val row = LinearLayout(act)
            val sideViews = ArrayList<View>()
            val sides = listOf("right" to "sideright", "left" to "sideleft", "both" to "sideboth")
            // Highlights the button whose side equals the saved bubbleSides; it runs after each
            // tap and once after the row is built.
            fun mark() {
                sides.forEachIndexed { i, (side, _) ->
                    (sideViews[i] as LinearLayout).background =
                        ui.round(if (prefs.bubbleSides == side) ui.accent else ui.tile)
                }
            }
            for ((side, key) in sides) {
                val b = ui.rowButton(Strings.t(key)) {
                    prefs.bubbleSides = side
                    mark()
                    Telemetry.use("bubble.sides", side)
                    // The caller is told after the new side is saved, so it can redraw its
                    // bubbles.
                    bubblesChanged()
                }
                sideViews.add(b)
                row.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(ui.mm(.6f), 0, ui.mm(.6f), 0) })
            }
            body.addView(row, LinearLayout.LayoutParams(-1, -2))
            mark()

            body.addView(ui.label(Strings.t("samplestitle"), 4.2f, ui.sub).apply {
                setPadding(0, ui.mm(3f), 0, 0)
            })
            // The subtitle shows the number of pending samples plus sent ones.
            body.addView(toggle(Strings.t("samplessend"),
                (Samples.pending(act) + Samples.sent(act)).toString(), { Samples.consented(act) }) { on ->
                if (!on) {
                    // Turning consent off takes effect at once; turning it on needs the consent
                    // dialog below.
                    Samples.setConsent(act, false)
                    Telemetry.use("samples.consent", "off")
                } else {
                    // Consent is only given through this explicit dialog.
                    ui.dialog(Strings.t("samplessend")) { b2, d2 ->
                        b2.addView(ui.label(Strings.t("samplesconsent"), 4.4f, ui.text))
                        // Agreeing closes both dialogs and reopens the panel so the toggle shows
                        // the new state; leaving the consent dialog another way keeps consent off,
                        // and toggle() repaints the row from the unchanged value.
                        b2.addView(ui.rowButton(Strings.t("agree"), primary = true) {
                            Samples.setConsent(act, true)
                            Telemetry.use("samples.consent", "")
                            d2.dismiss()
                            dlg.dismiss()
                            adminPanel(bubblesChanged)
                        })
                    }.show()
                }
            })
            body.addView(ui.rowButton(Strings.t("writewords"), Strings.t("writewordshint")) {
                // Writing words needs consent to sending samples; without it only a hint is shown.
                if (!Samples.consented(act)) {
                    toast(Strings.t("samplesfirst"))
                    return@rowButton
                }
                dlg.dismiss()
                WordWriter(act, ui).show()
            })
            val pwRow = ui.rowButton(Strings.t("ipadminpw"), Strings.t("adminpwhint")) {
                dlg.dismiss()
                changeAdmin()
            }
            (pwRow.layoutParams as LinearLayout.LayoutParams).topMargin = ui.mm(3f)
            body.addView(pwRow)
        }.show()
    }

    /** A section heading with a button that shows or hides full addresses. */
    private fun headWithEye(text: String, refresh: () -> Unit): View {
        // The label takes the free width and the button its natural width; the button text depends
        // on the unlock state when the heading is built, and refresh rebuilds it after a change.
        val head = LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, ui.mm(3f), 0, ui.mm(1f))
        }
        head.addView(ui.label(text, 4.2f, ui.sub), LinearLayout.LayoutParams(0, -2, 1f))
        val glyph = if (addressesShown()) "" else ""
        head.addView(ui.rowButton(glyph + Strings.t(if (addressesShown()) "hideaddr" else "showaddr")) {
            showAddresses(refresh)
        }, LinearLayout.LayoutParams(-2, -2))
        return head
    }

    // ---- Attendance --------------------------------------------------

    fun attendance() {
        // Same pattern as vote(): a running attendance reopens its bubble, otherwise the setup
        // form opens with the last attendance offered.
        if (askWifiFirst { attendance() }) return
        val att = attending
        if (att != null && !att.ended) bubble(att) else attendSetup(att)
    }

    /**
     * Offers the list of the last attendance, a title, and a choice between a rotating code and a
     * fixed typed code.
     */
    private fun attendSetup(last: ClassServer.Attendance?) {
        ui.dialog(Strings.t("attendance")) { body, dlg ->
            if (last != null) {
                body.addView(ui.rowButton(Strings.t("lastatt"), "${last.title}${last.list().size}") {
                    dlg.dismiss(); people(last)
                })
            }
            body.addView(ui.label(Strings.t("atttitle"), 4.2f, ui.sub))
            // A note name that is not blank becomes the default title; otherwise today's date as
            // yyyy-MM-dd is used.
            val name = board.note.name.takeIf { !it.isBlank() }
                ?: SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
            val title = edit(name, "", 1)
            body.addView(title, LinearLayout.LayoutParams(-1, -2))

            // Either a code that rotates every few seconds, or a fixed one typed in by hand.
            val prefs = act.getSharedPreferences("phones", Context.MODE_PRIVATE)
            // Rotating defaults to on and to every 30 seconds; both are read from and saved to the
            // phones preferences.
            var rotating = prefs.getBoolean("attRotating", true)
            var every = prefs.getInt("attEvery", 30)
            // The fixed code starts from the saved one, or from a SecureRandom number below 10000.
            val code = edit(prefs.getString("", null)
                ?: String.format(Locale.ROOT, "", SecureRandom().nextInt(10000)),
                "1234", 1).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                textDirection = View.TEXT_DIRECTION_LTR
                gravity = Gravity.CENTER
                letterSpacing = .3f
            }
            // 10, 15 and 30 are rotation intervals in seconds; 0 stands for a fixed code.
            val choices = listOf(10, 15, 30, 0)
            val buttons = ArrayList<View>()
            body.addView(ui.label(Strings.t("attcode"), 4.2f, ui.sub).apply { setPadding(0, ui.mm(2f), 0, 0) })
            val row = LinearLayout(act)
            fun markRows() {
                // Exactly one button is lit: with rotation on and every at 15 the second one, with
                // a fixed code the last one.
                choices.forEachIndexed { j, x ->
                    val on = if (x == 0) !rotating else rotating && every == x
                    (buttons[j] as LinearLayout).background = ui.round(if (on) ui.accent else ui.tile)
                }
                // The code field is only needed for a fixed code.
                code.visibility = if (rotating) View.GONE else View.VISIBLE
            }
            for (secs in choices) {
                val b = ui.rowButton(if (secs == 0) Strings.t("attfixedshort") else
                    Strings.t("attevery").replace("", secs.toString())) {
                    // Choosing the fixed code leaves every unchanged, so the last rotation
                    // interval is still saved and passed to the server.
                    if (secs == 0) rotating = false else { rotating = true; every = secs }
                    markRows()
                }
                buttons.add(b)
                row.addView(b, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(ui.mm(.6f), 0, ui.mm(.6f), 0) })
            }
            body.addView(row, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.label(Strings.t("attrotatinghint"), 3.6f, ui.sub).apply {
                setPadding(0, ui.mm(1f), 0, ui.mm(1f))
            })
            body.addView(code, LinearLayout.LayoutParams(-1, -2))
            markRows()

            val err = ui.label("", 4f, Color.rgb(255, 120, 120))
            body.addView(err)
            body.addView(ui.rowButton(Strings.t("startatt"), primary = true) {
                // Non-digits are dropped before checking, so "12 34" becomes 1234 and passes,
                // while 123 fails; the length rule of 4 to 8 digits applies only to a fixed code.
                val fixed = code.text.toString().filter { it.isDigit() }
                if (!rotating && fixed.length !in 4..8) {
                    err.text = Strings.t("attcodeneed"); return@rowButton
                }
                // The network is checked only after the form is valid, and a no-network exit keeps
                // the form open.
                if (base() == null) return@rowButton
                // Preferences are saved only when an attendance actually starts.
                prefs.edit().putBoolean("attRotating", rotating)
                    .putInt("attEvery", every)
                    .putString("", fixed).apply()
                // A blank title falls back to the word for attendance, and the interval is passed
                // as seconds.
                val a = server().startAttendance(title.text.toString().ifBlank { Strings.t("attendance") },
                    if (rotating) "" else fixed, every.toLong())
                // attending lives in the companion, so attendance() and attendeesToday find it
                // from any instance.
                attending = a; dlg.dismiss()
                Sounds.attendOpen()
                val j = addrs.getOrNull(pick)
                Telemetry.use("att.start", "rotating=$rotating every=$every net=${j?.kind}")
                bubble(a)
            })
        }.show()
    }

    /** The floating attendance window: current code, QR, count and controls. Only one exists at a time. */
    private fun bubble(a: ClassServer.Attendance) {
        // Any earlier bubble is closed first, so at most one exists; with no network the call
        // stops there, leaving none.
        bubbleClose?.invoke(); bubbleClose = null
        if (base() == null) return

        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val code = ui.label("", 13f, ui.text, true).apply {
            gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR
            letterSpacing = .15f
        }
        val secs = ui.label("", 3.6f, ui.sub).apply { gravity = Gravity.CENTER }
        val img = ImageView(act).apply {
            setBackgroundColor(Color.WHITE); setPadding(ui.mm(2f), ui.mm(2f), ui.mm(2f), ui.mm(2f))
        }
        val link = ui.label("", 3.4f, ui.sub).apply {
            gravity = Gravity.CENTER; textDirection = View.TEXT_DIRECTION_LTR
        }
        val count = ui.label("", 5.2f, Color.rgb(120, 230, 150), true).apply { gravity = Gravity.CENTER }

        // QR and link are folded away together.
        val big = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        big.addView(img, LinearLayout.LayoutParams(ui.mm(52f), ui.mm(52f)))
        big.addView(link)

        card.addView(ui.label(a.title, 4.6f, ui.text, true).apply {
            gravity = Gravity.CENTER; maxLines = 2
        })
        card.addView(code)
        card.addView(secs)
        card.addView(big)
        card.addView(count)

        val actions = LinearLayout(act).apply { gravity = Gravity.CENTER }
        // Folding hides the QR code and the link together and swaps the fold glyph; the code and
        // the count stay visible.
        var small = false
        lateinit var fold: Ui.Tile
        fold = ui.tile("", Strings.t("attsmall")) {
            small = !small
            big.visibility = if (small) View.GONE else View.VISIBLE
            fold.glyphView.text = if (small) "" else ""
        }
        actions.addView(fold, ui.lp())

        actions.addView(ui.tile("", Strings.t("attlist")) { people(a) }, ui.lp())

        // Switching networks only makes sense with more than one.
        if (addrs.size > 1) actions.addView(ui.tile("", kindName(addrs[pick].kind)) {
            // Cycles through the addresses, so with three entries pick goes 0, 1, 2, 0. Clearing
            // the tag makes the next tick rebuild the QR code for the new URL.
            pick = (pick + 1) % addrs.size
            selfCheck(addrs[pick].ip, server().port)
            Telemetry.use("phones.switch", addrs[pick].kind)
            img.tag = null
        }, ui.lp())

        // Created with an empty click handler; the real one is set below.
        val endBtn = ui.tile("", Strings.t("endatt")) {}
        actions.addView(endBtn, ui.lp())
        card.addView(actions)

        // Ends the attendance; once ended it exports the report instead.
        endBtn.setOnClickListener {
            // Once the attendance has ended, the same button exports the PDF report instead.
            if (a.ended) {
                attResults = a
                export("application/pdf", "${stamp(Strings.t("attreport"))}.pdf", "")
                return@setOnClickListener
            }
            // Ends the attendance on the server; the tick below notices a.ended and switches the
            // card to its finished look.
            server().endAttendance(a.id)
            Sounds.attendClose()
            Telemetry.info("", "${a.list().size} out=${a.left()} opened=${server().visitors("${a.id}")}")
        }

        // float returns the function that closes the window; closing it runs onClose, which clears
        // bubbleClose.
        val close = float(Strings.t("attendance"), card) {
            bubbleClose?.invoke()
            bubbleClose = null
        }
        // The tick loop compares bubbleClose with this close by identity, so it stops once the
        // window is closed or replaced by another bubble.
        bubbleClose = close

        var seen = -1
        var lastIn = a.list().size
        // Ticks every second: it refreshes the QR code when the URL changes, shows the current
        // code or the finished state, and updates the count when the attendance version changes.
        main.post(object : Runnable {
            override fun run() {
                // Stops once this window has been closed or replaced.
                if (bubbleClose !== close) return
                val c = a.code()
                val url = "http://${addrs[pick].ip}:${server().port}${a.id}"
                // The URL is kept in the image tag, so the QR bitmap is rebuilt only when the
                // address or port changes, not once a second.
                if (img.tag != url) {
                    img.tag = url
                    img.setImageBitmap(qr(url, ui.mm(52f)))
                    link.text = url
                }
                if (a.ended) {
                    code.text = Strings.t("attended")
                    code.letterSpacing = 0f
                    code.setTextSize(TypedValue.COMPLEX_UNIT_PX, ui.sp(6f))
                    secs.text = ""
                    big.visibility = View.GONE
                    endBtn.glyphView.text = ""
                    endBtn.captionView.text = "PDF"
                } else {
                    // Codes longer than five characters are grouped in fours, shorter ones in
                    // pairs: 123456 shows as "1234 56", 1234 as "12 34".
                    code.text = c.chunked(if (c.length > 5) 4 else 2).joinToString(" ")
                    secs.text = if (a.rotating) Strings.t("attchanges") + " " + a.secondsLeft()
                                else Strings.t("attfixedhint")
                }
                val version = a.version()
                if (version != seen) {
                    // The check-in sound plays only when the list has grown since the last change,
                    // and never on the first pass, when seen is still -1.
                    if (seen >= 0 && a.list().size > lastIn) Sounds.checkIn()
                    lastIn = a.list().size
                    seen = version
                    count.text = "${a.present()} ${Strings.t("attpresent")}" +
                        (if (a.left() > 0) "${a.left()} ${Strings.t("attleft")}" else "")
                }
                main.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Lets the teacher see, add, check out and remove attendees, and export or share the report;
     * it refreshes every second while open.
     */
    private fun people(a: ClassServer.Attendance) {
        ui.dialog(Strings.t("attlist") + a.title) { body, dlg ->
            val count = ui.label("", 4.6f, ui.text, true)
            body.addView(count)
            val head = LinearLayout(act)
            body.addView(head, LinearLayout.LayoutParams(-1, -2))
            val rows = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }

            body.addView(ui.label(Strings.t("attadd"), 4.2f, ui.sub).apply {
                setPadding(0, ui.mm(2f), 0, 0)
            })
            val add = edit("", Strings.t("names"), 2)
            body.addView(add, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.rowButton(Strings.t("attaddbtn")) {
                // Names may be separated by newlines, commas or Arabic commas; the add call
                // returns a count, which goes to telemetry.
                val n = a.add(add.text.toString().split('\n', ',', '\u060c'))
                add.setText("")
                Telemetry.use("", n.toString())
                showAttendees(count, a, rows, head)
            })
            val scroll = ScrollView(act).apply { addView(rows) }
            // The list scrolls inside a fixed height of 90 mm.
            body.addView(scroll, LinearLayout.LayoutParams(-1, ui.mm(90f)))

            body.addView(ui.rowButton(Strings.t("")) {
                attResults = a
                export("application/pdf", "${stamp(Strings.t("attreport"))}.pdf", "")
            })
            body.addView(ui.rowButton(Strings.t("")) {
                attResults = a
                export("text/csv", "${stamp(Strings.t("attreport"))}.csv", "")
            })
            body.addView(ui.rowButton(Strings.t("shareqr")) {
                attResults = a
                shareReport("", Strings.t("attreport") + a.title)
            })
            if (a.ended) body.addView(ui.rowButton(Strings.t("startatt")) {
                dlg.dismiss(); attendSetup(a)
            })

            showAttendees(count, a, rows, head)

            // Starts from the current version because showAttendees has just run, so the first
            // tick redraws only if something changed.
            var seen = a.version()
            main.postDelayed(object : Runnable {
                override fun run() {
                    if (!dlg.isShowing) return
                    val v = a.version()
                    if (v != seen) {
                        seen = v
                        showAttendees(count, a, rows, head)
                    }
                    main.postDelayed(this, 1000)
                }
            }, 1000)
        }.show()
    }

    /**
     * Rebuilds the count line, the heading with its address button, and one row per attendee,
     * newest first.
     */
    fun showAttendees(count: TextView, a: ClassServer.Attendance,
                              rows: LinearLayout, head: LinearLayout) {
        count.text = "${a.present()} ${Strings.t("attpresent")}${a.left()} ${Strings.t("attleft")}" +
            (if (a.ended) Strings.t("attended") else "")
        rows.removeAllViews()
        head.removeAllViews()
        head.addView(headWithEye(Strings.t("phoneaddr").trimEnd(*charArrayOf())) {
            showAttendees(count, a, rows, head)
        }, LinearLayout.LayoutParams(-1, -2))
        // Newest first.
        for (s in a.list().asReversed()) {
            // Shows the check-in time, the check-out time when there is one, and either the manual
            // mark or the phone's address as addr() allows.
            val sub = "${Strings.t("attin")} ${hm.format(Date(s.inAt * 1000))}" +
                (if (s.outAt != 0L) "${Strings.t("attout")} ${hm.format(Date(s.outAt * 1000))}" else "") +
                (if (s.manual) Strings.t("attmanual") else addr(s.ip))
            rows.addView(ui.rowButton(s.name, sub) {
                ui.dialog(s.name) { b, d ->
                    val id = if (s.manual) Strings.t("attmanual") else
                        "${Strings.t("phoneaddr")} ${addr(s.ip)}\n" +
                        "${Strings.t("phoneid")} ${if (addressesShown()) s.key.take(8) else "✱✱✱✱"}"
                    b.addView(ui.label(id, 4.4f, ui.sub))
                    // Check-out is offered only while the attendee is still checked in.
                    if (s.outAt == 0L) b.addView(ui.rowButton(Strings.t("attmarkout")) {
                        a.checkOut(s.key); Telemetry.use("att.markout")
                        d.dismiss(); showAttendees(count, a, rows, head)
                    })
                    b.addView(ui.label(Strings.t("attremovehint"), 4f, ui.sub).apply {
                        setPadding(0, ui.mm(2f), 0, ui.mm(1f))
                    })
                    b.addView(ui.rowButton(Strings.t("attremove"), primary = true) {
                        a.remove(s.key)
                        Telemetry.use("att.remove")
                        d.dismiss()
                        showAttendees(count, a, rows, head)
                    })
                }.show()
            })
        }
    }

    /**
     * Appends the current local time with hyphens instead of colons, so the name can be used as a
     * file name.
     */
    private fun stamp(what: String) =
        "$what ${SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(Date())}"

    // ---- Reports on the phones --------------------------------------

    /** Writes the report, renders its pages to PNG and serves both to the phones. */
    private fun shareReport(kind: String, title: String) {
        // Runs the report writer into memory on io, turns each PDF page into a PNG, and stores
        // both on the server as a share; the QR dialog opens back on main.
        if (askWifiFirst { shareReport(kind, title) }) return
        if (base() == null) return
        // With no stored results, or a kind no writer knows, nothing happens.
        val write = writer(kind) ?: return
        toast(Strings.t("preparing"))
        io.execute {
            try {
                val out = ByteArrayOutputStream()
                write(out)
                val pdf = out.toByteArray()
                // PdfRenderer reads from a seekable file descriptor, so the PDF bytes pass through
                // a cache file.
                val cache = File(act.cacheDir, "report.pdf").apply { writeBytes(pdf) }
                val pages = ArrayList<ByteArray>()
                ParcelFileDescriptor.open(cache, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
                    PdfRenderer(fd).use { r ->
                        for (i in 0 until r.pageCount) {
                            // Each page becomes a PNG 1280 pixels wide with its aspect ratio kept,
                            // so a 1280×720 page stays 720 high.
                            r.openPage(i).use { pg ->
                                val bmp = Bitmap.createBitmap(1280,
                                    (pg.height * 1280f / pg.width).roundToInt(),
                                    Bitmap.Config.ARGB_8888)
                                // Filling with white first means areas the page leaves undrawn are
                                // white in the PNG instead of transparent.
                                bmp.eraseColor(Color.WHITE)
                                pg.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                val bo = ByteArrayOutputStream()
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, bo)
                                pages.add(bo.toByteArray())
                                bmp.recycle()
                            }
                        }
                    }
                }
                cache.delete()
                // The same title, page PNGs and PDF go to addShare, which returns the code used as
                // the QR path.
                val code = server().addShare(title, pages, pdf)
                Telemetry.ok("share.report", kind)
                main.post { showQr(Strings.t("scanresults"), "$code", title) }
            } catch (t: Throwable) {
                Telemetry.fail("share.report", t)
                main.post { toast(Strings.t("sharefailed") + ": " + t.message) }
            }
        }
    }

    // ---- Reports -----------------------------------------------------

    private fun attWriter(kind: String): ((OutputStream) -> Unit)? {
        // Nothing can be written until a report button has set attResults.
        val a = attResults ?: return null
        val d = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
        val list = a.list()
        // The CSV is a summary line with title, creation date and count, a blank line, a header
        // row, then one row per attendee; every value is quoted by cell and lines end with CRLF.
        if (kind == "") return { out ->
            val keys = listOf("attname", "attdate", "attin", "attout", "attminutes", "phoneaddr")
            val sb = StringBuilder("")
            sb.append(cell(a.title)).append(",").append(cell(d.format(Date(a.created * 1000)))).append(",")
                .append(list.size).append("\r\n\r\n")
            sb.append(keys.joinToString(",") { cell(Strings.t(it).trimEnd(*charArrayOf())) }).append("\r\n")
            for (s in list) {
                sb.append(listOf(s.name, d.format(Date(s.inAt * 1000)), hm.format(Date(s.inAt * 1000)),
                    if (s.outAt == 0L) "" else hm.format(Date(s.outAt * 1000)),
                    mins(s), how(s)).joinToString(",") { cell(it) }).append("\r\n")
            }
            // The text is written as UTF-8 bytes.
            out.write(sb.toString().toByteArray(Charsets.UTF_8))
        }
        if (kind != "") return null
        val doc = PdfDocument()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Direction follows the content: Arabic script is drawn from the right.
        val rtl = (a.title + list.joinToString("") { it.name })
            .any { it in '\u0600'..'\u06FF' }
        // Text is cut with an ellipsis to the column width; in right-to-left mode x is measured
        // from the right edge, so x = 60 and a 200 px string give 1280 - 60 - 200 = 1020.
        fun text(canvas: Canvas, t: String, x: Float, y: Float, w: Float, size: Float,
                 bold: Boolean = false, c: Int = Color.rgb(15, 23, 42)) {
            paint.textSize = size; paint.color = c
            paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val s = TextUtils.ellipsize(t, TextPaint(paint), w, TextUtils.TruncateAt.END).toString()
            canvas.drawText(s, if (rtl) 1280f - x - paint.measureText(s) else x, y, paint)
        }
        // Left edges and widths of the five columns: name, in, out, minutes and address, all
        // within the 1280 page.
        val cols = floatArrayOf(60f, 520f, 640f, 760f, 900f)
        val colW = floatArrayOf(440f, 110f, 110f, 130f, 320f)
        var page = 1; var i = 0
        // Twenty rows per page, 25 px apart from y = 205, so the last row sits at 205 + 19 × 25 =
        // 680, inside the 720 height.
        val per = 20
        // At least one page is made even for an empty list; 45 attendees give pages of 20, 20 and
        // 5 rows.
        while (true) {
            val pi = PdfDocument.PageInfo.Builder(1280, 720, page++).create()
            val pg = doc.startPage(pi)
            val canvas = pg.canvas
            canvas.drawColor(Color.WHITE)
            text(canvas, Strings.t("attreport") + a.title, 60f, 70f, 1160f, 34f, bold = true)
            text(canvas, "${d.format(Date(a.created * 1000))}${list.size}${a.left()} ${Strings.t("attleft")}",
                60f, 110f, 1160f, 22f, c = Color.rgb(71, 85, 105))
            listOf("attname", "attin", "attout", "attminutes", "phoneaddr").forEachIndexed { j, h ->
                text(canvas, Strings.t(h).trimEnd(*charArrayOf()), cols[j], 160f, colW[j], 20f, bold = true)
            }
            paint.color = Color.rgb(203, 213, 225); canvas.drawRect(60f, 170f, 1220f, 172f, paint)
            for (k in 0 until per) {
                val s = list.getOrNull(i + k) ?: break
                val y = k * 25f + 205f
                listOf(s.name, hm.format(Date(s.inAt * 1000)),
                    if (s.outAt == 0L) "" else hm.format(Date(s.outAt * 1000)),
                    mins(s), how(s)).forEachIndexed { j, t -> text(canvas, t, cols[j], y, colW[j], 19f) }
            }
            i += per
            doc.finishPage(pg)
            if (i >= list.size) break
        }
        // The PDF is built now, when the writer is requested; the closure only writes and closes
        // it, so it must not be called twice.
        return { out -> doc.writeTo(out); doc.close() }
    }

    /** Minutes present, rounded; empty while still checked in. */
    private fun mins(s: ClassServer.Attendee) =
        if (s.outAt == 0L) "" else ((s.outAt - s.inAt + 30) / 60).toString()

    /** How the student was registered: by hand or from which phone. */
    private fun how(s: ClassServer.Attendee) =
        if (s.manual) Strings.t("attmanual") else addr(s.ip)

    /**
     * Wraps a value in quotes and doubles inner quotes, so He said "hi" becomes "He said ""hi""",
     * which keeps commas and line breaks inside one CSV field.
     */
    private fun cell(s: String) = "\"" + s.replace("\"", "\"\"") + "\""

    /**
     * Attendance kinds are handed on to attWriter; anything else is treated as a vote report of
     * the last stored results.
     */
    fun writer(kind: String): ((OutputStream) -> Unit)? {
        if (kind.startsWith("")) return attWriter(kind)
        val v = results ?: return null
        // counts() is indexed like options, and voters is the number of ballots used as the base
        // for percentages.
        val c = v.counts(); val voters = v.voters()
        val whenText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(Date(v.created * 1000))
        if (kind == "votecsv") return { out ->
            val sb = StringBuilder("")
            sb.append(cell(v.question)).append("\r\n")
            sb.append(cell(whenText)).append(",").append(voters).append("\r\n\r\n")
            // Percentages are rounded against at least one voter, so a vote with no voters gives
            // 0% instead of dividing by zero; 3 of 7 gives 42.86, rounded to 43%.
            v.options.forEachIndexed { i, o ->
                sb.append(cell(o)).append(",").append(c[i]).append(",")
                    .append(Math.round(c[i] * 100.0 / max(1, voters))).append("%\r\n")
            }
            // The voter section is added only when there are ballots.
            if (v.list().isNotEmpty()) {
                val f = SimpleDateFormat("", Locale.ROOT)
                sb.append("\r\n").append(cell(Strings.t("voterslist"))).append("\r\n")
                v.list().forEachIndexed { i, b ->
                    sb.append(cell(voterName(b, i))).append(",")
                        .append(cell(b.choices.joinToString(", ") { v.options[it] })).append(",")
                        .append(cell(addr(b.ip))).append(",")
                        .append(f.format(Date(b.time * 1000))).append("\r\n")
                }
            }
            out.write(sb.toString().toByteArray(Charsets.UTF_8))
        }
        // Unknown kinds give null, and callers then do nothing.
        if (kind != "votepdf") return null
        val doc = PdfDocument()
        // Page 1 holds the question, the time, the total and one bar per option.
        var pi = PdfDocument.PageInfo.Builder(1280, 720, 1).create()
        var pg = doc.startPage(pi); val canvas = pg.canvas
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = Color.rgb(15, 23, 42); p.textSize = 40f; p.typeface = Typeface.DEFAULT_BOLD
        // Drawn right to left when the question is in Arabic script.
        val rtl = v.question.any { it in '\u0600'..'\u06FF' }
        // In right-to-left mode text ends at x = 1220; otherwise it starts at 60.
        fun text(t: String, y: Float, size: Float, color: Int) {
            p.textSize = size; p.color = color
            canvas.drawText(t, if (rtl) 1220f - p.measureText(t) else 60f, y, p)
        }
        text(v.question, 90f, 40f, Color.rgb(15, 23, 42))
        text("$whenText$voters ${Strings.t("votes")}", 135f, 24f, Color.rgb(71, 85, 105))
        // Each option gets a slot of at most 62 px inside 520 px: four options give 62, ten give
        // 52. The bar fills 78% of the slot, so 52 gives 40.56.
        val bh = min(62f, 520f / v.options.size)
        val barH = bh * .78f
        v.options.forEachIndexed { i, o ->
            val y = i * bh + 180f
            val frac = c[i].toFloat() / max(1, voters)
            p.color = Color.rgb(226, 232, 240)
            canvas.drawRoundRect(60f, y, 1220f, y + barH, 12f, 12f, p)
            p.color = palette[i % palette.size]
            // The full bar spans 1160 px, from 60 to 1220, and grows from the right edge in
            // right-to-left mode.
            val w = 1160f * frac
            if (w > 0f) {
                if (rtl) canvas.drawRoundRect(1220f - w, y, 1220f, y + barH, 12f, 12f, p)
                else canvas.drawRoundRect(60f, y, 60f + w, y + barH, 12f, 12f, p)
            }
            p.textSize = .54f * barH
            p.color = Color.rgb(15, 23, 42)
            // The count and the percentage go at the opposite end from the option name.
            val lab = "${c[i]}${(frac * 100).roundToInt()}%"
            val ty = y + .7f * barH
            if (rtl) {
                canvas.drawText(o, 1200f - p.measureText(o), ty, p)
                canvas.drawText(lab, 80f, ty, p)
            } else {
                canvas.drawText(o, 80f, ty, p)
                canvas.drawText(lab, 1200f - p.measureText(lab), ty, p)
            }
        }
        doc.finishPage(pg)
        // Voter pages: 66 names each, in three columns of 22.
        val list = v.list()
        if (list.isNotEmpty()) {
            // Voter pages start at page number 2.
            val per = 66; var i = 0; var n = 2
            while (i < list.size) {
                pi = PdfDocument.PageInfo.Builder(1280, 720, n++).create()
                pg = doc.startPage(pi)
                val cv = pg.canvas
                cv.drawColor(Color.WHITE)
                p.typeface = Typeface.DEFAULT_BOLD; p.textSize = 30f
                p.color = Color.rgb(15, 23, 42)
                val h = Strings.t("voterslist") + "  (${list.size})"
                cv.drawText(h, if (rtl) 1220f - p.measureText(h) else 60f, 70f, p)
                p.typeface = Typeface.DEFAULT; p.textSize = 19f
                p.color = Color.rgb(15, 23, 42)
                for (k in 0 until per) {
                    val b = list.getOrNull(i + k) ?: break
                    // The address is added only when names were not asked, and it is still masked
                    // by addr unless unlocked.
                    val line = voterName(b, i + k) + b.choices.joinToString(", ") { v.options[it] } +
                        (if (v.names) "" else addr(b.ip))
                    // Column = k / 22 and row = k % 22: k = 23 gives column 1 at x = 460 and row 1
                    // at y = 146; each line is cut to 380 px.
                    val x = (k / 22) * 400f + 60f; val y = (k % 22) * 26f + 120f
                    cv.drawText(TextUtils.ellipsize(line, TextPaint(p), 380f, TextUtils.TruncateAt.END).toString(), x, y, p)
                }
                i += per
                doc.finishPage(pg)
            }
        }
        // The stored board picture is decoded; if decoding returns null, no picture page is added.
        v.board?.let { b -> BitmapFactory.decodeByteArray(b, 0, b.size)?.let { bmp ->
            pi = PdfDocument.PageInfo.Builder(1280, 720, 2).create()
            pg = doc.startPage(pi)
            pg.canvas.drawBitmap(bmp, null, RectF(0f, 0f, 1280f, 720f), Paint(Paint.FILTER_BITMAP_FLAG))
            doc.finishPage(pg)
            bmp.recycle()
        } }
        // The closure writes and closes the prepared document.
        return { out -> doc.writeTo(out); doc.close() }
    }

    /** Live bar chart of a vote. */
    inner class Bars(private val v: ClassServer.Vote) : View(act) {
        /**
         * Bold paint whose size comes from ui.sp; its color changes for the track, the bar and the
         * text in turn.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = ui.sp(5f); typeface = Typeface.DEFAULT_BOLD }
        private val rowH = ui.mm(13f).toFloat()
        private val gap = ui.mm(2.5f).toFloat()
        /**
         * The width follows the parent; the height fits one row plus gap for each option.
         */
        override fun onMeasure(ws: Int, hs: Int) =
            setMeasuredDimension(MeasureSpec.getSize(ws), ((rowH + gap) * v.options.size).toInt())
        override fun onDraw(c: Canvas) {
            // Totals are clamped to at least 1, so a vote without ballots draws empty bars instead
            // of dividing by zero.
            val cnt = v.counts(); val tot = max(1, v.voters())
            val r = ui.mm(2.5f).toFloat(); val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
            v.options.forEachIndexed { i, o ->
                val y = i * (rowH + gap); val pct = cnt[i] * 100f / tot
                p.color = Color.argb(60, 255, 255, 255); c.drawRoundRect(0f, y, width.toFloat(), y + rowH, r, r, p)
                // A single vote still shows a visible bar.
                val wBar = if (pct > 0) max(2 * r, width * pct / 100f) else 0f
                p.color = palette[i % palette.size]
                if (rtl) c.drawRoundRect(width - wBar, y, width.toFloat(), y + rowH, r, r, p)
                else     c.drawRoundRect(0f, y, wBar, y + rowH, r, r, p)
                p.color = Color.WHITE
                // Moves the baseline so the middle of the text lines up with the middle of the
                // row.
                val base = y + rowH / 2 - (p.descent() + p.ascent()) / 2
                val pad = ui.mm(3f).toFloat()
                val right = "${cnt[i]}${pct.roundToInt()}%"
                // The option name is shortened to the width left after the count label and four
                // paddings.
                val text = TextUtils.ellipsize(o, TextPaint(p), width - p.measureText(right) - 4 * pad, TextUtils.TruncateAt.END).toString()
                if (rtl) { c.drawText(text, width - pad - p.measureText(text), base, p); c.drawText(right, pad, base, p) }
                else     { c.drawText(text, pad, base, p); c.drawText(right, width - pad - p.measureText(right), base, p) }
            }
        }
    }

    /**
     * State kept here is shared by every Phones instance for as long as the process runs: the
     * single server, the running vote and attendance, and the address-unlock deadline.
     */
    companion object {
        /** Until when full addresses are shown, in epoch milliseconds. */
        private var addressesUntil = 0L
        private var attending: ClassServer.Attendance? = null
        private var current: ClassServer.Vote? = null
        private var server: ClassServer? = null

        /** Names checked in to an attendance started today. */
        fun attendeesToday(): List<String> {
            // Names are returned only when the attendance's creation time and now give the same
            // formatted text; otherwise the list is empty.
            val a = attending ?: return emptyList()
            val f = SimpleDateFormat("", Locale.ROOT)
            if (f.format(Date(a.created * 1000)) != f.format(Date())) return emptyList()
            return a.list().map { it.name }
        }

        /**
         * True until the deadline set by showAddresses passes; addressesUntil set to 0 locks at
         * once.
         */
        fun addressesShown() = System.currentTimeMillis() < addressesUntil

        /** An address as it may be shown on screen: hidden unless unlocked. */
        fun addr(ip: String): String = if (ip.isNotEmpty() && !addressesShown()) "" else ip

        /**
         * Created on first use and reused afterwards; the dir passed by later calls is not used.
         */
        fun server(dir: File): ClassServer {
            var s = server
            if (s == null) {
                s = ClassServer(File(dir, "class"))
                server = s
            }
            return s
        }

        /**
         * Returns null when the Wi-Fi service is missing, the name is blank or withheld, or any
         * exception occurs.
         */
        fun wifiName(ctx: Context): String? {
            var name: String? = null
            try {
                val ssid = ctx.applicationContext.getSystemService(WifiManager::class.java)?.connectionInfo?.ssid
                if (ssid != null) {
                    val s = ssid.trim(*charArrayOf())
                    // Android reports <unknown ssid> when it withholds the network name, for
                    // example without location permission.
                    if (!s.isBlank() && s != "<unknown ssid>" && s != "") name = s
                }
            } catch (e: Exception) {}
            return name
        }

        /** Private IPv4 addresses of this device, labelled by the kind of network they are on. */
        fun addresses(ctx: Context): List<Addr> = try {
            // The name of the active network's interface, used below to label addresses and to put
            // that interface first; failures leave it null.
            val cm = ctx.getSystemService(ConnectivityManager::class.java)
            val active = if (cm != null) {
                try { cm.getLinkProperties(cm.activeNetwork)?.interfaceName } catch (e: Exception) { null }
            } else null
            // Keeps up, non-loopback interfaces, excluding rmnet and the other listed prefixes,
            // then takes their site-local IPv4 addresses; sorting puts the active interface first,
            // and distinctBy keeps the first entry for each IP.
            val found = Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter {
                    it.isUp && !it.isLoopback && !it.name.startsWith("") &&
                        !it.name.startsWith("rmnet") && !it.name.startsWith("")
                }
                .flatMap { ni ->
                    Collections.list(ni.inetAddresses).filterIsInstance<Inet4Address>()
                        .filter { it.isSiteLocalAddress }
                        .map { address ->
                            val kind = when {
                                // Labels: the active interface is wifi; a wlan interface with no
                                // active network is wifi, unless its address ends in .1, when it
                                // is hotspot; all other interfaces are hotspot.
                                ni.name.startsWith("") -> "cable"
                                ni.name == active -> "wifi"
                                ni.name.startsWith("wlan") && active == null ->
                                    if (!address.hostAddress!!.endsWith(".1")) "wifi" else "hotspot"
                                else -> "hotspot"
                            }
                            Addr(address.hostAddress!!, kind, ni.name)
                        }
                }
                .sortedBy { it.iface != active }
                .distinctBy { it.ip }
            // The Wi-Fi name is attached only to addresses labelled wifi.
            val ssid = wifiName(ctx)
            found.map { if (it.kind == "wifi" && ssid != null) Addr(it.ip, it.kind, it.iface, ssid) else it }
        } catch (e: Exception) {
            // Any failure while listing interfaces gives an empty list, which base treats as no
            // network.
            emptyList()
        }

        /**
         * Encodes with error correction level M and a margin of two modules; asking for 0×0 lets
         * the writer return its natural module matrix.
         */
        fun qr(text: String, size: Int): Bitmap {
            val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0,
                mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 2))
            // Scales by a whole number only: a size of 600 with a 33-module matrix gives 18, so
            // 594 px; sizes below the matrix width give scale 1.
            val scale = max(1, size / m.width)
            val px = IntArray(m.width * m.height) { if (m.get(it % m.width, it / m.width)) Color.BLACK else Color.WHITE }
            val small = Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
            // Scaling without filtering keeps the module edges sharp.
            val scaled = Bitmap.createScaledBitmap(small, m.width * scale, m.height * scale, false)
            // createScaledBitmap can return the same bitmap when the size is unchanged, so the
            // small one is recycled only when a new one was made.
            if (scaled != small) small.recycle()
            return scaled
        }

        /** A line of text in the accent colour. */
        fun accent(ui: Ui, text: String): TextView = ui.label(text, 4f, ui.accent)

        /**
         * ip is the dotted IPv4 text, kind is cable, wifi or hotspot, iface is the interface name,
         * and ssid is set only for wifi entries when a name is known.
         */
        class Addr(val ip: String, val kind: String, val iface: String, val ssid: String? = null)
    }
}
