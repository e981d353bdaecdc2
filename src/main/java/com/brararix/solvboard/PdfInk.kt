/*
 * Carries a note's ink through PDF files: export draws strokes as vectors and other objects as
 * pictures over a document's pages, and unwrap reverses that on import and hands back the stored
 * objects. prepare turns board pages into Items, Job.write rebuilds the PDF page order, and draw
 * records every stream, resource name and stored note it adds under the SolvInk* page keys, which
 * are exactly what unwrap later strips. A per-note JSON index in files/pdf links each imported PDF
 * to the board pages made from it and to their quarter turns, which turn updates and export
 * applies as /Rotate. Coordinates are unit page fractions, with a page's paper box mapped onto the
 * PDF crop box.
 */
package com.brararix.solvboard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import com.brararix.solvboard.board.PageRenderer
import com.brararix.solvboard.model.Asset
import com.brararix.solvboard.model.ImageObj
import com.brararix.solvboard.model.Note
import com.brararix.solvboard.model.NoteStore
import com.brararix.solvboard.model.Obj
import com.brararix.solvboard.model.Page
import com.brararix.solvboard.model.Pt
import com.brararix.solvboard.model.StrokeObj
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.model.addAsset
import com.tom_roush.pdfbox.cos.COSArray
import com.tom_roush.pdfbox.cos.COSBase
import com.tom_roush.pdfbox.cos.COSBoolean
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.cos.COSFloat
import com.tom_roush.pdfbox.cos.COSName
import com.tom_roush.pdfbox.cos.COSStream
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory
import java.io.File
import java.io.OutputStream
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps ink inside the PDF. On export the ink is drawn onto the page and a copy of the
 * page's vector objects is stored in private page keys, so re-importing the file
 * restores strokes, text and pictures.
 */
object PdfInk {
    /**
     * These names are written by Job.draw and read and removed by unwrap, so changing one makes
     * PDFs written with the old name invisible to unwrap.
     */
    private val KeyMark = COSName.getPDFName("SolvInk")          // stream we wrote
    private val KeyData = COSName.getPDFName("SolvInkData")      // COSStream: sbnote bytes
    private val KeyBox = COSName.getPDFName("SolvInkBox")        // COSArray x y w h
    private val KeyXo = COSName.getPDFName("SolvInkXObjects")    // names we added
    private val KeyGs = COSName.getPDFName("SolvInkGStates")

    /** Cheap raw-byte probe before paying for a PDF parse on every import. */
    private fun mentions(file: File): Boolean {
        // The needle is the key name as it appears in PDF syntax; a false positive only costs a
        // full parse, after which unwrap finds nothing to remove.
        val needle = "/SolvInkData".toByteArray()
        // A 64 KiB buffer whose first carry bytes hold the previous read's tail.
        val buf = ByteArray(1 shl 16)
        var carry = 0
        return file.inputStream().use { input ->
            while (true) {
                // New bytes go after the carried tail, so buf[0 until len] is always one
                // contiguous window of the file.
                val n = input.read(buf, carry, buf.size - carry)
                if (n < 0) break
                val len = carry + n
                // The range is empty while len is shorter than the needle, e.g. a 5-byte file, so
                // no comparison runs past the data.
                for (i in 0..len - needle.size) {
                    if ((needle.indices).all { buf[i + it] == needle[it] }) return true
                }
                // Keep the tail so a match split across two reads is still found.
                carry = minOf(needle.size - 1, len)
                // Keeping needle.size - 1 bytes is enough: any match not yet found must start
                // inside that tail.
                System.arraycopy(buf, len - carry, buf, 0, carry)
            }
            false
        }
    }

    /**
     * One page's stored objects as unwrap reads them: box is the x, y, w, h of the paper they were
     * recorded against, objects come from the stored note's first page, and assets are that note's
     * assets by id, for restore to rebase.
     */
    class Kept(
        val box: FloatArray,
        val objects: List<Obj>,
        val assets: Map<String, Asset>,
    )

    /**
     * Strips the SolvInk* keys, the marked content streams and the resources they added
     * from every page, writes the result back over the file and returns the stored
     * objects by page index. Null when nothing was removed or the file is encrypted.
     */
    fun unwrap(ctx: android.content.Context, file: File): Map<Int, Kept>? {
        /**
         * Files without the key name are never parsed or rewritten.
         */
        if (!mentions(file)) return null
        /**
         * PDFBox on Android needs its resource loader set up before loading documents; Job.write
         * does the same.
         */
        com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(ctx.applicationContext)
        val found = HashMap<Int, Kept>()
        /**
         * The cleaned copy goes to a sibling file, so the original is replaced only after a full
         * save.
         */
        val tmp = File(file.path + ".clean")
        val changed = PDDocument.load(file).use {
            // The return leaves unwrap from inside use, which still closes the document; nothing
            // is written and the result is null.
            if (it.isEncrypted) return null  // keep the original untouched
            var any = false
            for (pi in 0 until it.numberOfPages) {
                val page = it.getPage(pi)
                val dict = page.cosObject
                val s = dict.getDictionaryObject(KeyData) as? COSStream
                if (s != null) {
                    try {
                        // The stream is read raw, undecoded, to match draw, which fills it through
                        // createOutputStream with no filter.
                        val note = java.io.ByteArrayInputStream(s.createRawInputStream().use { i -> i.readBytes() })
                            .let { b -> NoteStore.load(b) }
                        // A missing or malformed box, or one with zero or negative size, falls
                        // back to the whole unit page so restore never divides by zero.
                        val box = (dict.getDictionaryObject(KeyBox) as? COSArray)
                            ?.toFloatArray()?.takeIf { b -> b.size == 4 && b[2] > 0 && b[3] > 0 }
                            ?: floatArrayOf(0f, 0f, 1f, 1f)
                        // A stored note with no pages gives an empty object list rather than a
                        // skipped page.
                        val objs = note.board1.firstOrNull()?.objects ?: emptyList()
                        found[pi] = Kept(box, objs, note.assets.toMap())
                    } catch (e: Exception) {
                        // A stored note that fails to load is reported, and the page keeps its
                        // marked streams and keys, so its ink stays drawn in the file.
                        Telemetry.fail("pdf.unwrap", e)
                        continue
                    }
                }
                when (val c = dict.getDictionaryObject(COSName.CONTENTS)) {
                    is COSArray -> for (i in c.size() - 1 downTo 0) {
                        val o = c.getObject(i)
                        if (o is COSStream &&
                            o.getBoolean(KeyMark, false)
                        ) { c.remove(i); any = true }
                    }
                    is COSStream -> if (c.getBoolean(KeyMark, false)) {
                        // When the only stream is ink, the page ends up with no /Contents at all.
                        dict.removeItem(COSName.CONTENTS); any = true
                    }
                }
                val pageRes = page.resources?.cosObject
                // Each pair links a recorded-names key to the resource subdictionary draw added
                // them to: XObjects for the overlay picture, ExtGStates for stroke transparency.
                for ((keyName, subdict) in listOf(KeyXo to COSName.XOBJECT, KeyGs to COSName.EXT_G_STATE)) {
                    val names = dict.getDictionaryObject(keyName) as? COSArray ?: continue
                    val d = pageRes?.getDictionaryObject(subdict) as? COSDictionary
                    // Entries that are not names, or a page without that subdictionary, are
                    // skipped silently.
                    for (i in 0 until names.size()) (names.getObject(i) as? COSName)
                        ?.let { d?.removeItem(it) }
                }
                // Dropping these keys also sets any, so a page with stored data always triggers
                // the rewrite even when no stream was marked.
                for (k in listOf(KeyData, KeyBox, KeyXo, KeyGs)) {
                    if (dict.containsKey(k)) { dict.removeItem(k); any = true }
                }
            }
            // The cleaned document is saved while still open; the input file is not touched here.
            if (any) it.save(tmp)
            any
        }
        /**
         * The temp file exists only when changed is true, so nothing is left to delete on this
         * path.
         */
        if (!changed) return null
        /**
         * renameTo can fail, for example across file systems; copying and deleting reaches the
         * same end state.
         */
        if (!tmp.renameTo(file)) { tmp.copyTo(file, overwrite = true); tmp.delete() }
        /**
         * The map can be empty even though the file was cleaned, when the cleaned pages held marked
         * streams but no stored note.
         */
        return found
    }

    /**
     * Maps kept objects from their stored box into [b], copying their assets into
     * [note]. Background pictures are dropped.
     */
    fun restore(note: Note, k: Kept, b: FloatArray): List<Obj> {
        // Each coordinate is rebased from the stored paper box onto b: for box (0.1, 0.2, 0.8,
        // 0.6) and b (0, 0, 1, 1), scaleX is 1.25 and x 0.3 maps to 0 + 0.2 × 1.25 = 0.25.
        val (bx, by, bw, bh) = k.box
        val scaleX = b[2] / bw
        // Stroke widths and text sizes follow the vertical scale only.
        val scaleY = b[3] / bh
        fun px(x: Float) = b[0] + (x - bx) * scaleX
        fun py(y: Float) = b[1] + (y - by) * scaleY
        // Every stored asset is added to the note and keyed by its stored id, so pictures are
        // re-pointed at the new references below.
        val assetMap = k.assets.mapValues { (_, a) -> note.addAsset(a.data, a.ext) }
        // Objects are rebuilt, not moved, so locked is the one flag copied over; a picture whose
        // asset was not stored is dropped, and so is a background picture.
        return k.objects.mapNotNull { o ->
            when (o) {
                is StrokeObj -> StrokeObj(
                    o.color, o.width * scaleY, o.tool,
                    o.points.map { Pt(px(it.x), py(it.y)) }, o.shape,
                )
                is TextObj -> TextObj(
                    o.text, px(o.x), py(o.y), o.w * scaleX, o.h * scaleY,
                    o.color, o.size * scaleY, o.sticky, o.fill, o.rot,
                )
                is ImageObj -> (assetMap[o.asset] ?: return@mapNotNull null).let { asset ->
                    if (o.bg) null
                    else ImageObj(asset, px(o.x), py(o.y), o.w * scaleX, o.h * scaleY, false, o.rot)
                }
            }?.also { it.locked = o.locked }
        }
    }

    /** Imported PDFs and each note's index of them live in files/pdf. */
    private fun dir(ctx: Context) = File(ctx.filesDir, "pdf").apply { mkdirs() }
    /**
     * One JSON array per note, named by note id, next to that note's PDFs.
     */
    private fun index(ctx: Context, noteId: String) = File(dir(ctx), "$noteId.json")

    /**
     * One imported PDF: its file in the pdf dir, the uri and display name it came with, the ids of
     * the board pages made from its pages in source order, and quarter turns per page id, kept
     * modulo 4.
     */
    class Doc(
        val file: File, val uri: String, val name: String,
        val pages: List<String>, val turns: Map<String, Int> = emptyMap(),
    )

    /**
     * A missing index or any read or parse error gives an empty list, and entries whose file is
     * gone are dropped, so callers never get a Doc without its PDF.
     */
    fun docs(ctx: Context, noteId: String): List<Doc> { return try {
        val f = index(ctx, noteId)
        if (!f.exists()) return emptyList()
        val arr = JSONArray(f.readText())
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val p = o.getJSONArray("pages")
            // An absent turns object reads as no turns.
            val t = o.optJSONObject("turns")
            Doc(
                File(dir(ctx), o.getString("file")), o.optString("uri"),
                o.optString("name", "document.pdf"),
                (0 until p.length()).map { j -> p.getString(j) },
                t?.keys()?.asSequence()?.associateWith { t.getInt(it) } ?: emptyMap(),
            )
        }.filter { it.file.exists() }
    } catch (e: Exception) {
        emptyList()
    } }

    /**
     * Only the file's name is stored; docs resolves it against the pdf dir again.
     */
    private fun write(ctx: Context, noteId: String, docs: List<Doc>) {
        val arr = JSONArray()
        for (d in docs) arr.put(
            JSONObject()
                .put("file", d.file.name).put("uri", d.uri).put("name", d.name)
                .put("pages", JSONArray(d.pages)).put("turns", JSONObject(d.turns)),
        )
        // The whole index is rewritten each time, so callers must pass the full list.
        index(ctx, noteId).writeText(arr.toString())
    }

    /** Moves [src] into the pdf dir and records it with the note's pages it became. */
    fun remember(ctx: Context, noteId: String, src: File, uri: String, name: String, pages: List<String>) {
        // The timestamp keeps two imports into the same note apart, and the noteId prefix is what
        // forget matches.
        val file = File(dir(ctx), "$noteId-${System.currentTimeMillis()}.pdf")
        if (!src.renameTo(file)) { src.copyTo(file, overwrite = true); src.delete() }
        // docs already drops entries whose file is missing, so this write also prunes them from
        // the index.
        write(ctx, noteId, docs(ctx, noteId) + Doc(file, uri, name, pages))
    }

    fun forget(ctx: Context, noteId: String) {
        // The prefix match removes the index and every PDF remembered for the note in one pass.
        dir(ctx).listFiles { f -> f.name.startsWith(noteId) }?.forEach { it.delete() }
    }

    /** Which file a page came from: its id if recorded, else the doc whose pages surround it. */
    fun docOf(ctx: Context, note: Note, p: Page): Doc? = docs(ctx, note.id).let { all ->
        all.firstOrNull { p.id in it.pages } ?: run {
            // Fallback for unlisted pages: doc pages at board indexes 2 and 5 claim a page at 4; a
            // page not on the board has index -1 and matches nothing.
            val i = note.board1.indexOf(p)
            all.firstOrNull { d ->
                val near = d.pages.mapNotNull { pid ->
                    note.board1.indexOfFirst { it.id == pid }.takeIf { j -> j >= 0 }
                }
                near.isNotEmpty() && i <= near.max() && near.min() <= i
            }
        }
    }

    /**
     * prepare and blankAfter fall back to the unit page or to pageAspect when this is null.
     */
    private fun paper(p: Page) =
        p.objects.filterIsInstance<ImageObj>().firstOrNull { it.bg }

    /** Box of a pw x ph picture fitted and centered inside a unit page of [pageAspect]. */
    private fun fit(pw: Float, ph: Float, pageAspect: Float): FloatArray {
        // pageAspect is the page's width over height; for an 800 x 600 picture on a 0.75 page, s
        // is 1.33, the picture is wider, and the box is (0, 0.219, 1, 0.5625).
        val s = pw / ph
        val (w, h) = if (s > pageAspect) 1f to pageAspect / s else s / pageAspect to 1f
        return floatArrayOf((1 - w) / 2, (1 - h) / 2, w, h)
    }

    /** Where a point on the old paper [o] lands in the new box [nb] after a clockwise quarter turn. */
    private fun turnMove(o: ImageObj, nb: FloatArray, x: Float, y: Float): Pt {
        // fx and fy are the point's fractions across the old paper.
        val fx = (x - o.x) / o.w
        val fy = (y - o.y) / o.h
        // Clockwise in y-down coordinates sends (fx, fy) to (1 - fy, fx): the old top-left corner
        // becomes the new top-right.
        return Pt(nb[0] + (1 - fy) * nb[2], nb[1] + fx * nb[3])
    }

    /**
     * Turns the page's paper a quarter clockwise and moves its objects with it. Returns
     * false when the page has no decodable paper.
     */
    fun turn(ctx: Context, note: Note, p: Page, pageAspect: Float): Boolean {
        val bg = paper(p) ?: return false
        val asset = note.assets[bg.asset] ?: return false
        // A paper that fails to decode leaves the page unchanged.
        val src = BitmapFactory.decodeByteArray(asset.data, 0, asset.data.size) ?: return false
        val spun = Bitmap.createBitmap(
            src, 0, 0, src.width, src.height, Matrix().apply { postRotate(90f) }, true,
        )
        // The rotated bitmap is a separate copy, so the source can be freed.
        src.recycle()
        // The turned paper is re-encoded as JPEG at quality 90 and stored as a new asset; the old
        // asset stays in the note.
        val data = java.io.ByteArrayOutputStream().also {
            spun.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // The new box is fitted from the turned picture's size, so the paper is re-centred and
        // resized to fit the page.
        val nb = fit(spun.width.toFloat(), spun.height.toFloat(), pageAspect)
        spun.recycle()
        val ref = note.addAsset(data, "jpg")
        // The old paper's height becomes the new paper's width, and pageAspect puts that width in
        // page-height units; for bg.h 1, nb[2] 0.5 and pageAspect 1.4, ns is 0.7.
        val ns = nb[2] * pageAspect / bg.h
        p.setNoCheckpoint(p.objects.map { o ->
            val n = when (o) {
                // The paper is replaced by an unrotated picture in the new box.
                bg -> ImageObj(ref, nb[0], nb[1], nb[2], nb[3], true, 0f)
                is StrokeObj -> StrokeObj(
                    o.color, o.width * ns, o.tool,
                    o.points.map { turnMove(bg, nb, it.x, it.y) }, o.shape,
                )
                is TextObj -> {
                    // Text and pictures keep their size and rotation; only their centre follows
                    // the paper.
                    val c = turnMove(bg, nb, o.x + o.w / 2, o.y + o.h / 2)
                    TextObj(o.text, c.x - o.w / 2, c.y - o.h / 2, o.w, o.h, o.color, o.size, o.sticky, o.fill, o.rot)
                }
                is ImageObj -> {
                    val c = turnMove(bg, nb, o.x + o.w / 2, o.y + o.h / 2)
                    ImageObj(o.asset, c.x - o.w / 2, c.y - o.h / 2, o.w, o.h, o.bg, o.rot)
                }
            }
            // Moved objects keep their id; only the new paper gets a fresh one.
            if (o !== bg) n.id = o.id                  // same object, other axes
            n.locked = o.locked
            n
        })
        // ACCUMULATE: a second turn of the same doc must add to the count, not replace it.
        docs(ctx, note.id).let { all ->
            all.firstOrNull { p.id in it.pages }?.let { doc ->
                write(ctx, note.id, all.map {
                    // Counts wrap at 4, so four turns return to 0 and export adds no /Rotate; a
                    // page listed in no doc is turned on the board but gets no count.
                    if (it === doc) Doc(
                        doc.file, doc.uri, doc.name, doc.pages,
                        doc.turns + (p.id to ((doc.turns[p.id] ?: 0) + 1) % 4),
                    ) else it
                })
            }
        }
        return true
    }

    /** Inserts a page after [like] whose paper is a white picture shaped like [like]'s paper. */
    fun blankAfter(note: Note, like: Page, pageAspect: Float): Page {
        val bg = paper(like)
        // The paper's shown shape is its unit width over height times pageAspect; without paper
        // the page's own shape is used.
        val aspect = bg?.let { it.w / it.h * pageAspect } ?: pageAspect
        val pw = 600
        // Width is fixed at 600 pixels, so aspect 0.75 gives a height of 800; extreme shapes are
        // clamped to 50..4000.
        val ph = Math.round(pw / aspect).coerceIn(50, 4000)
        // RGB_565 is enough for a plain white picture and needs half the memory of ARGB_8888.
        val bmp = Bitmap.createBitmap(pw, ph, Bitmap.Config.RGB_565).also { it.eraseColor(Color.WHITE) }
        val buf = java.io.ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, buf)
        bmp.recycle()
        val fit = fit(pw.toFloat(), ph.toFloat(), pageAspect)
        val p = Page(template = "blank")
        val ref = note.addAsset(buf.toByteArray(), "jpg")
        p.setNoCheckpoint(listOf(ImageObj(ref, fit[0], fit[1], fit[2], fit[3], true, 0f)))
        // If like is not on the board, indexOf gives -1 and the new page goes first.
        note.board1.add(note.board1.indexOf(like) + 1, p)
        return p
    }

    // ---- export ---------------------------------------------------------

    /**
     * Builds the export of [doc]: its pages, widened by neighbouring pages with paper
     * that no doc claims, each turned into vectors and pictures for [Job.write].
     */
    fun prepare(ctx: Context, note: Note, doc: Doc, pageAspect: Float): Job {
        // Board indexes of the doc's pages that are still on the board.
        val at = doc.pages.mapNotNull { pid ->
            note.board1.indexOfFirst { it.id == pid }.takeIf { j -> j >= 0 }
        }
        val items = ArrayList<Item>()
        // With none left the Job has no items, and write then keeps only the source pages past the
        // doc's page count.
        if (at.isEmpty()) return Job(ctx, doc, items)
        // Pages recorded by other docs are never pulled into this export.
        val claimed = docs(ctx, note.id).filter { it.file != doc.file }.flatMap { it.pages }.toSet()
        // A neighbour joins only if it has paper, belongs to no other doc and is not one of this
        // doc's pages; blankAfter pages beside the doc qualify.
        fun paperOnly(i: Int) = i >= 0 && i < note.board1.size &&
            paper(note.board1[i]) != null &&
            note.board1[i].id !in claimed &&
            note.board1[i].id !in doc.pages
        fun picture(w: Int, h: Int, rect: RectF, objs: List<Obj>, white: Boolean): Bitmap {
            // ARGB_8888 keeps transparency so the PDF page shows through the overlay; only the
            // paper picture gets a white fill.
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            if (white) canvas.drawColor(Color.WHITE)
            for (o in objs) PageRenderer.drawObject(canvas, o, rect, note)
            return bmp
        }
        var first = at.min()
        var last = at.max()
        // Widening stops at the first page that fails the test; board pages lying between the
        // doc's own pages are included whatever they hold.
        while (paperOnly(first - 1)) first--
        while (paperOnly(last + 1)) last++
        for (i in first..last) {
            val page = note.board1[i]
            // The page's position in the PDF, or -1 for a page added on the board.
            val src = doc.pages.indexOf(page.id)
            val bg = paper(page)
            val box = if (bg != null) floatArrayOf(bg.x, bg.y, bg.w, bg.h) else floatArrayOf(0f, 0f, 1f, 1f)
            val strokes = page.objects.filterIsInstance<StrokeObj>()
                .filter { it.tool != Tool.Laser && it.points.isNotEmpty() }
            // Everything but strokes and the paper, so text and pictures, is rasterised into the
            // overlay.
            val rest = page.objects.filter { it !is StrokeObj && it !== bg }
            val aspect = box[2] / box[3] * pageAspect
            // The long side is 1600 pixels: aspect 0.75 gives 1200 x 1600, aspect 2 gives 1600 x
            // 800.
            val w = if (aspect >= 1f) 1600 else Math.round(1600 * aspect).coerceAtLeast(1)
            val h = if (aspect >= 1f) Math.round(1600 / aspect).coerceAtLeast(1) else 1600
            // Pixels per unit page: box (0.1, 0, 0.8, 1) at 1200 wide gives sx 1500 and rect left
            // -150, so x 0.1 lands on pixel 0.
            val sx = w / box[2]
            val sy = h / box[3]
            // The paper's box fills the whole picture.
            val rect = RectF(-box[0] * sx, -box[1] * sy, -box[0] * sx + sx, -box[1] * sy + sy)
            val overlay = if (rest.isNotEmpty()) picture(w, h, rect, rest, false) else null
            // Pages without a source page carry their paper as a picture.
            val paperBmp = if (src < 0) picture(w, h, rect, listOfNotNull(bg), true) else null
            // Under the same filters this is strokes plus rest, so the stored note holds exactly
            // what is drawn, as editable objects.
            val kept = page.objects.filter {
                it !== bg && !(it is StrokeObj && (it.tool == Tool.Laser || it.points.isEmpty()))
            }
            // The stored note has one page and only the assets its pictures use, so re-import
            // carries no unrelated data.
            val ink = if (kept.isEmpty()) null else Note(name = "pdfink").also { n ->
                n.board1.clear()
                n.board1.add(Page().also { it.setNoCheckpoint(kept) })
                for (o in kept) if (o is ImageObj) note.assets[o.asset]?.let { a -> n.assets[a.id] = a }
            }
            // Turns apply only to pages that exist in the PDF; new pages are built in their shown
            // orientation.
            val turns = if (src >= 0) doc.turns[page.id] ?: 0 else 0
            items.add(Item(src, turns, box, strokes, overlay, aspect, paperBmp, ink))
        }
        return Job(ctx, doc, items)
    }

    /** One exported page: its source page index (negative for a new page), its quarter turns, and what to draw over it. */
    class Item(
        val src: Int, val turns: Int, val box: FloatArray,
        val strokes: List<StrokeObj>, val overlay: Bitmap?,
        /** Width over height of the page's paper; sizes pages that have no source page. */
        val aspect: Float,
        val paper: Bitmap?,
        val ink: Note?,
    )

    /** A prepared export: pictures and vectors only, written over [doc]'s PDF by [write]. */
    class Job(private val ctx: Context, private val doc: Doc, private val items: List<Item>) {
        /**
         * Counts every item, including any that write skips because its source page is missing.
         */
        val written: Int get() = items.size

        fun write(out: OutputStream) {
            com.tom_roush.pdfbox.android.PDFBoxResourceLoader.init(ctx.applicationContext)
            // The doc's stored file is only read; the result goes to out, and security is removed
            // so the saved copy opens without a password.
            PDDocument.load(doc.file).use { pdf ->
                if (pdf.isEncrypted) pdf.setAllSecurityToBeRemoved(true)
                val src = (0 until pdf.numberOfPages).map { pdf.getPage(it) }
                // Freeze the INHERITED attributes on the source pages before anything is removed.
                for (p in src) {
                    // Getters resolve inherited values through the page tree; setting them back
                    // writes them onto the page itself, so they survive the page leaving and
                    // rejoining the tree.
                    val m = p.mediaBox; p.mediaBox = m
                    val c = p.cropBox; p.cropBox = c
                    val r = p.resources; p.resources = r
                    val rot = p.rotation; p.rotation = rot
                }
                val output = ArrayList<PDPage>()
                for (x in items) {
                    val p = if (x.src >= 0) {
                        // A source index past the PDF's page count skips the item entirely.
                        val p = src.getOrNull(x.src) ?: continue
                        // Turns add to the existing /Rotate: 270 plus 2 turns gives 90.
                        if (x.turns != 0) p.rotation = (p.rotation + x.turns * 90) % 360
                        p
                    } else {
                        // 595pt on the short side, the aspect clamped to 1:5 either way.
                        PDPage(
                            x.aspect.coerceIn(0.2f, 5f).let { w ->
                                if (w >= 1f) PDRectangle(w * 595f, 595f)
                                else PDRectangle(595f, 595f / w)
                            },
                        )
                    }
                    // A source page is reused as is, so its original content stays under the ink.
                    draw(pdf, p, x)
                    // Bitmaps are recycled as soon as their page is drawn, so a Job can be written
                    // only once.
                    x.overlay?.recycle(); x.paper?.recycle()
                    output.add(p)
                }
                // Source pages beyond the doc's own pages follow unchanged.
                output.addAll(src.drop(doc.pages.size))
                // Every source page leaves the tree and output is appended in order, so board
                // order becomes page order and source pages in the doc's range with no item are
                // dropped.
                for (p in src) pdf.removePage(p)
                for (p in output) pdf.addPage(p)
                pdf.save(out)
            }
        }

        /** The page's content streams, whether /Contents is one stream or an array. */
        private fun streams(page: PDPage): List<COSBase> =
            when (val c = page.cosObject.getDictionaryObject(COSName.CONTENTS)) {
                is COSArray -> (0 until c.size()).mapNotNull { c.getObject(it) }
                is COSStream -> listOf(c)
                else -> emptyList()
            }

        private fun draw(pdf: PDDocument, page: PDPage, k: Item) {
            // The paper of a new page is drawn before the snapshot below, so it is not marked and
            // stays in the PDF after unwrap.
            k.paper?.let {
                // Appends with compression and no graphics-state reset; the picture fills the crop
                // box.
                PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, false).use { cs ->
                    cs.drawImage(LosslessFactory.createFromImage(pdf, it), page.cropBox.lowerLeftX, page.cropBox.lowerLeftY, page.cropBox.width, page.cropBox.height)
                }
            }
            // With no strokes and no overlay, kept in prepare is also empty, so returning here
            // skips no stored note.
            if (k.strokes.isEmpty() && k.overlay == null) return
            // An identity set, since only the exact stream objects present before may count as
            // old.
            val before = Collections.newSetFromMap(IdentityHashMap<COSBase, Boolean>())
                .apply { addAll(streams(page)) }
            // Resource names present before the ink, so the added ones can be recorded.
            val xo0 = page.resources?.xObjectNames?.toSet() ?: emptySet()
            val gs0 = page.resources?.extGStateNames?.toSet() ?: emptySet()
            drawInk(pdf, page, k)
            // Mark only the streams the ink added, so unwrap can drop them.
            for (s in streams(page)) if (s !in before && s is COSStream) s.setItem(KeyMark, COSBoolean.TRUE)
            // Record the added resource names for unwrap.
            val d = page.cosObject
            // Both arrays are written even when empty, so every inked page carries keys for unwrap
            // to strip.
            page.resources?.let { rs ->
                d.setItem(KeyXo, COSArray().apply {
                    // Each see-through stroke adds its own ExtGState, so this list can grow long.
                    rs.xObjectNames.filter { it !in xo0 }.forEach { add(it) }
                })
                d.setItem(KeyGs, COSArray().apply {
                    rs.extGStateNames.filter { it !in gs0 }.forEach { add(it) }
                })
            }
            // Store the page's objects as a note, with their box, for re-import.
            k.ink?.let { n ->
                val tmp = File(ctx.cacheDir, "pdfink-${System.nanoTime()}.sbnote")
                // NoteStore writes to a file, so the note passes through a cache file before its
                // bytes are copied into a new unfiltered stream; the file and its .bak sibling are
                // always deleted.
                try {
                    NoteStore.save(n, tmp)
                    val s = pdf.document.createCOSStream()
                    s.createOutputStream().use { o -> tmp.inputStream().use { it.copyTo(o) } }
                    d.setItem(KeyData, s)
                    // The box stored with it lets restore rebase the objects when the paper sits
                    // elsewhere on re-import.
                    d.setItem(KeyBox, COSArray().apply { k.box.forEach { add(COSFloat(it)) } })
                } finally { tmp.delete(); File(tmp.path + ".bak").delete() }
            }
        }

        /**
         * Draws the overlay and the strokes in the unrotated crop box's frame, mapping
         * displayed unit coordinates through the page's /Rotate.
         */
        private fun drawInk(pdf: PDDocument, page: PDPage, k: Item) {
            val b = page.cropBox
            // Normalised to 0..359; -90 becomes 270.
            val rot = ((page.rotation % 360) + 360) % 360
            val (x0, y0, bw, bh) = listOf(b.lowerLeftX, b.lowerLeftY, b.width, b.height)
            // The shown height in points, which for a quarter-turned page is the crop box's width.
            val h = if (rot == 90 || rot == 270) bw else bh
            // Shown units run right and down from the top-left as displayed; under /Rotate 90 the
            // shown (0, 0) is the unrotated lower-left corner and the shown (1, 0) is (x0, y0 +
            // bh).
            fun u(x: Float, y: Float): FloatArray = when (rot) {       // displayed unit -> PDF point
                90 -> floatArrayOf(x0 + y * bw, y0 + x * bh)
                180 -> floatArrayOf(x0 + (1 - x) * bw, y0 + y * bh)
                270 -> floatArrayOf(x0 + (1 - y) * bw, y0 + (1 - x) * bh)
                else -> floatArrayOf(x0 + x * bw, y0 + (1 - y) * bh)
            }
            // Points are made relative to the paper box, so the paper fills the shown crop box.
            val (bx, by, bhw, bhh) = k.box
            // Resetting the context isolates the ink from graphics state left by the page's
            // existing content.
            PDPageContentStream(pdf, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                // The overlay picture is mapped onto the page with one matrix.
                k.overlay?.let { bmp ->
                    val org = u(0f, 1f)
                    val right = u(1f, 1f)
                    val up = u(0f, 0f)
                    cs.saveGraphicsState()
                    cs.transform(com.tom_roush.pdfbox.util.Matrix(right[0] - org[0], right[1] - org[1], up[0] - org[0], up[1] - org[1], org[0], org[1]))
                    cs.drawImage(LosslessFactory.createFromImage(pdf, bmp), 0f, 0f, 1f, 1f)
                    cs.restoreGraphicsState()
                }
                for (o in k.strokes) {
                    val pts = o.points.map { u((it.x - bx) / bhw, (it.y - by) / bhh) }
                    if (pts.isEmpty()) continue
                    val hl = o.tool == Tool.Highlighter
                    cs.saveGraphicsState()
                    // A graphics state is added only for see-through ink; the highlighter uses a
                    // fixed alpha of 0x70, about 0.44, whatever its colour's alpha.
                    if (hl || Color.alpha(o.color) < 255) cs.setGraphicsStateParameters(
                        com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState().apply {
                            strokingAlphaConstant = if (hl) 0x70 / 255f else Color.alpha(o.color) / 255f
                        },
                    )
                    // Only RGB goes into the stroking colour; alpha is left to the graphics state.
                    cs.setStrokingColor(PDColor(floatArrayOf(
                        Color.red(o.color) / 255f, Color.green(o.color) / 255f, Color.blue(o.color) / 255f),
                        PDDeviceRGB.INSTANCE))
                    // Width scales with the paper's shown height, floored at 0.3 pt: width 10, box
                    // height 1 and a page 842 pt tall give 10 / 1080 × 842 ≈ 7.8 pt.
                    cs.setLineWidth(maxOf(0.3f, o.width / (1080f * bhh) * h))
                    // Highlighter ends are cut square, other ink is round.
                    cs.setLineCapStyle(if (hl) 0 else 1)
                    cs.setLineJoinStyle(1)
                    // A stroke is a tap when it has one point or every point lies within 0.05 pt
                    // of the first.
                    val tap = pts.size < 2 || pts.all {
                        kotlin.math.abs(it[0] - pts[0][0]) < 0.05f && kotlin.math.abs(it[1] - pts[0][1]) < 0.05f
                    }
                    cs.moveTo(pts[0][0], pts[0][1])
                    // A tap becomes a 0.01 pt segment with a round cap, which renders as a dot of
                    // the line width.
                    if (tap) { cs.setLineCapStyle(1); cs.lineTo(pts[0][0] + 0.01f, pts[0][1]) }
                    else {
                        // Freehand strokes are smoothed through the midpoints; two-point
                        // lines and shapes stay straight.
                        if (pts.size == 2 || o.shape != null) for (i in 1 until pts.size) cs.lineTo(pts[i][0], pts[i][1])
                        else {
                            // Each inner point controls a quadratic curve between midpoints,
                            // written as a cubic with controls two thirds of the way toward it;
                            // for three points the path curves from the first point to the
                            // midpoint of the last two, pulled by the middle one.
                            var px = pts[0][0]; var py = pts[0][1]
                            for (i in 1 until pts.size - 1) {
                                val mx = (pts[i][0] + pts[i + 1][0]) / 2f; val my = (pts[i][1] + pts[i + 1][1]) / 2f
                                cs.curveTo(px + (pts[i][0] - px) * 2f / 3f, py + (pts[i][1] - py) * 2f / 3f,
                                    mx + (pts[i][0] - mx) * 2f / 3f, my + (pts[i][1] - my) * 2f / 3f, mx, my)
                                px = mx; py = my
                            }
                            // The final half-segment from the last midpoint is straight.
                            cs.lineTo(pts.last()[0], pts.last()[1])
                        }
                    }
                    // Restoring the state after each stroke keeps one stroke's alpha and caps from
                    // carrying into the next.
                    cs.stroke(); cs.restoreGraphicsState()
                }
            }
        }
    }
}
