/*
 * Reads and writes notes as zip archives holding a content.xml description, image assets, an
 * optional custom background and an optional journal entry. save builds the XML in memory while
 * writing the used assets into a temp zip, syncs it to disk, then moves it over the target. load
 * buffers every acceptable entry into a map under count and size caps, parses content.xml with
 * doctype and external entities turned off, and rebuilds the Note, its assets and its two boards
 * of pages. Both paths rely on the same entry paths and the Schema number, and snapshot copies a
 * note in memory without touching a file.
 */
package com.brararix.solvboard.model

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object NoteStore {
    const val Extension = ".sbnote"
    private const val Schema = 2
    /**
     * load fails when another entry arrives after 5,000 have been stored; skipped directories and
     * rejected names are not counted.
     */
    private const val MaxEntries = 5_000
    private const val MaxEntry = 150L * 1024 * 1024   // 150 MB per entry
    private const val MaxTotal = 400L * 1024 * 1024   // 400 MB total

    private fun formatFloat(v: Float): String = "".format(Locale.ROOT, v).trimEnd('0').trimEnd(*charArrayOf()).ifEmpty { "0" }

    private fun esc(s: String) = s.replace("&", "").replace("<", "").replace(">", "").replace("\"", "&quot;")

    private fun xmlText(s: String) = s.replace("&", "").replace("<", "").replace(">", "")

    /** Copies the note's fields and pages into a new Note. */
    fun snapshot(n: Note): Note = Note(n.id, n.name).apply {
        // The asset map is filled with the same Asset objects, and each page is rebuilt with the
        // original id and template.
        created = n.created; modified = n.modified; className = n.className
        background = n.background; pure = n.pure; customBackground = n.customBackground; journal = n.journal
        assets.putAll(n.assets)
        // Clears whatever pages the new Note starts with, so only the copied pages remain.
        board1.clear(); board2.clear()
        for ((src, dst) in listOf(n.board1 to board1, n.board2 to board2))
            for (p in src) dst.add(Page(p.id, p.template).apply { setNoCheckpoint(p.objects) })
    }

    // ---- SAVE ----
    fun save(note: Note, file: File) {
        // The temp file sits beside the target, so the final move stays in one directory and can
        // be atomic.
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp).use { fos ->
            ZipOutputStream(fos.buffered()).use { zip ->
                val all = note.board1 + note.board2
                // Only assets referenced by an ImageObj on either board are written. For example,
                // with assets a and b and a single image using a, only a is stored and b is left
                // out of the file.
                val used = all.flatMap { it.objects }.filterIsInstance<ImageObj>().map { it.asset }.toSet()

                val xml = StringBuilder()
                xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                xml.append("<note version=\"$Schema\" id=\"${esc(note.id)}\" name=\"${esc(note.name)}\" ")
                xml.append("class=\"${esc(note.className)}\" created=\"${esc(note.created)}\" ")
                // The modified attribute is stamped with the current time, not taken from
                // note.modified.
                xml.append("modified=\"${esc(java.time.Instant.now().toString())}\" background=\"${note.background}\" pure=\"${esc(note.pure)}\"")
                if (note.customBackground != null) {
                    // The custom background always goes to the same fixed entry path, whatever its
                    // format.
                    zip.putEntry("assets/background.png", note.customBackground!!)
                    xml.append(" bgfile=\"assets/background.png\"")
                }
                xml.append(">\n<assets>")
                for (a in note.assets.values.filter { used.contains(it.id) }) {
                    val path = "assets/${a.id}.${a.ext}"
                    zip.putEntry(path, a.data)
                    xml.append("<asset id=\"${esc(a.id)}${esc(a.ext)}\" file=\"$path\"/>")
                }
                xml.append("</assets>\n")

                // Boards are tagged 1 and 2, and load sends index 2 to board2 and every other
                // index to board1.
                for ((idx, pages) in listOf(1 to note.board1, 2 to note.board2)) {
                    xml.append("<board index=\"$idx\">\n")
                    for (p in pages) pageXml(xml, p)
                    xml.append("</board>\n")
                }
                xml.append("</note>")
                // The order of entries in the zip does not matter, because load reads every entry
                // into a map before parsing.
                note.journal?.let { zip.putEntry("journal.json", it) }
                zip.putEntry("content.xml", xml.toString().toByteArray(Charsets.UTF_8))
                // finish writes the zip's central directory, so the bytes synced below form a
                // complete archive.
                zip.finish()
                zip.flush()
                fos.fd.sync()   // force the data to disk before the temp file replaces the target
            }
        }
        if (file.exists()) {
            try { file.copyTo(File(file.parentFile, file.name + ""), overwrite = true) } catch (_: Exception) {}
        }
        try {
            // Prefers an atomic replace, so a reader sees either the old file or the new one. On a
            // filesystem without atomic moves it falls back to a plain replace.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // These run only after the move succeeds, because any earlier exception leaves the method
        // first. This timestamp is taken after the write, so it is slightly later than the one
        // stored in the file.
        note.modified = java.time.Instant.now().toString()
        note.dirty = false
    }

    private fun ZipOutputStream.putEntry(path: String, data: ByteArray) {
        // Each entry uses ZipOutputStream's default compression method.
        putNextEntry(ZipEntry(path)); write(data); closeEntry()
    }

    private fun pageXml(sb: StringBuilder, p: Page) {
        sb.append("<page id=\"${esc(p.id)}\" template=\"${esc(p.template)}\">\n")
        // Object types other than these three write nothing.
        for (o in p.objects) when (o) {
            is StrokeObj -> {
                sb.append("<stroke color=\"${colorHex(o.color)}\" width=\"${formatFloat(o.width)}\" tool=\"${o.tool}\"")
                if (o.shape != null) sb.append(" shape=\"${esc(o.shape!!)}\"")
                sb.append("${o.id}\"")
                // locked is written only when true, and load treats a missing attribute as false.
                if (o.locked) sb.append(" locked=\"true\"")
                sb.append(">")
                // Each point is written as an x,y pair followed by a semicolon.
                for (pt in o.points) sb.append("${formatFloat(pt.x)},${formatFloat(pt.y)};")
                sb.append("</stroke>\n")
            }
            is ImageObj -> {
                sb.append("<image asset=\"${esc(o.asset)}${formatFloat(o.x)}${formatFloat(o.y)}${formatFloat(o.w)}${formatFloat(o.h)}${o.bg}\" rot=\"${formatFloat(o.rot)}${o.id}\"")
                if (o.locked) sb.append(" locked=\"true\"")
                sb.append("/>\n")
            }
            is TextObj -> {
                sb.append("<text x=\"${formatFloat(o.x)}${formatFloat(o.y)}${formatFloat(o.w)}${formatFloat(o.h)}\" color=\"${colorHex(o.color)}\" size=\"${formatFloat(o.size)}\" sticky=\"${o.sticky}\" fill=\"${colorHex(o.fill)}\" rot=\"${formatFloat(o.rot)}${o.id}\"")
                if (o.locked) sb.append(" locked=\"true\"")
                sb.append(">${xmlText(o.text)}</text>\n")
            }
        }
        sb.append("</page>\n")
    }

    // ---- LOAD ----
    fun load(file: File): Note = FileInputStream(file).use { load(it, file.nameWithoutExtension) }

    fun load(input: InputStream, fallbackName: String = ""): Note {
        val entries = mutableMapOf<String, ByteArray>()
        var total = 0L
        ZipInputStream(input.buffered()).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                // Checked before each entry is read, so the limit counts only entries already
                // stored.
                require(entries.size < MaxEntries) { "too many files in the note" }
                val name = entry.name
                // Directories and names containing ".." or starting with "/" are skipped without
                // being read, so their bytes do not count toward the size limits.
                if (!entry.isDirectory && !name.contains("..") && !name.startsWith("/")) {
                    val buf = ByteArrayOutputStream()
                    val tmp = ByteArray(64 * 1024)
                    var n: Int
                    while (zip.read(tmp).also { n = it } >= 0) {
                        buf.write(tmp, 0, n)
                        // total spans all entries. For example, three 150 MB entries reach 300 MB
                        // after the second and fail partway through the third, once the sum passes
                        // 400 MB.
                        total += n
                        require(buf.size() <= MaxEntry && total <= MaxTotal) { "the note is too large" }
                    }
                    // A repeated name replaces the earlier bytes, but both copies still count
                    // toward total.
                    entries[name] = buf.toByteArray()
                }
                entry = zip.nextEntry
            }
        }
        // content.xml is the only entry a note must contain.
        val xmlBytes = entries["content.xml"] ?: throw IllegalArgumentException("content.xml missing")
        val dbf = DocumentBuilderFactory.newInstance().apply {
            listOf("http://apache.org/xml/features/disallow-doctype-decl" to true,
                   "http://xml.org/sax/features/external-general-entities" to false,
                   "http://xml.org/sax/features/external-parameter-entities" to false)
                .forEach { (k, v) -> try { setFeature(k, v) } catch (_: Exception) {} }
            isExpandEntityReferences = false
        }
        val doc = dbf.newDocumentBuilder().parse(xmlBytes.inputStream())
        val root = doc.documentElement
        require(root.tagName == "note") { "not a SolvBoard note" }

        // A missing or non-numeric version counts as 1. For example, a note with version 3 is
        // rejected, because this code writes version 2.
        val version = root.getAttribute("version").toIntOrNull() ?: 1
        require(version <= Schema) { "note schema $version is newer than this app ($Schema)" }

        val note = Note(root.getAttribute("").ifEmpty { UUID.randomUUID().toString() },
            root.getAttribute("name").ifEmpty { fallbackName })
        note.className = root.getAttribute("class")
        // created and modified keep the Note's own defaults when the attributes are absent.
        note.created = root.getAttribute("created").ifEmpty { note.created }
        note.modified = root.getAttribute("modified").ifEmpty { note.modified }
        // valueOf throws on an unknown or empty name, which falls back to Greenboard.
        note.background = runCatching { Background.valueOf(root.getAttribute("background")) }.getOrDefault(Background.Greenboard)
        note.pure = root.getAttribute("pure").ifEmpty { note.pure }
        // A bgfile that names an entry missing from the archive sets customBackground to null.
        root.getAttribute("bgfile").takeIf { it.isNotEmpty() }?.let { note.customBackground = entries[it] }
        note.journal = entries["journal.json"]

        for (assets in root.elements("assets")) for (a in assets.elements("asset")) {
            val file = a.getAttribute("file")
            val id = a.getAttribute("")
            // Asset elements whose file is not in the archive are dropped, and the extension
            // defaults to png.
            entries[file]?.let {
                note.assets[id] = Asset(id, it, a.getAttribute("").ifEmpty { "png" })
            }
        }

        // Boards are cleared first, so only pages read from the file remain.
        note.board1.clear(); note.board2.clear()
        for (board in root.elements("board")) {
            // A missing or non-numeric index counts as 1. Several board elements with the same
            // index add their pages to the same list.
            val target = if ((board.getAttribute("index").toIntOrNull() ?: 1) == 2) note.board2 else note.board1
            for (pe in board.elements("page")) target.add(readPage(pe, entries, note))
        }
        // After loading, each board has at least one page.
        if (note.board1.isEmpty()) note.board1.add(Page())
        if (note.board2.isEmpty()) note.board2.add(Page())
        return note
    }

    /**
     * Collects only direct children with the tag, in document order, and not deeper descendants.
     */
    private fun Element.elements(tag: String): List<Element> {
        val out = mutableListOf<Element>()
        val nl = childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n is Element && n.tagName == tag) out.add(n)
        }
        return out
    }

    /**
     * getAttribute returns an empty string for a missing attribute, which fails toFloatOrNull and
     * gives the default.
     */
    private fun Element.floatAttr(a: String, def: Float): Float = getAttribute(a).toFloatOrNull() ?: def
    /**
     * Matches "true" in any letter case, and any other value counts as false.
     */
    private fun Element.boolAttr(a: String): Boolean = getAttribute(a).equals("true", true)

    private fun readPage(pe: Element, entries: Map<String, ByteArray>, note: Note): Page {
        val p = Page(pe.getAttribute("").ifEmpty { UUID.randomUUID().toString() },
            pe.getAttribute("template").ifEmpty { "blank" })
        val objs = mutableListOf<Obj>()
        val nl = pe.childNodes
        for (i in 0 until nl.length) {
            // Non-element children, such as whitespace text between tags, are skipped.
            val el = nl.item(i) as? Element ?: continue
            val o: Obj? = when (el.tagName) {
                "stroke" -> {
                    val pts = mutableListOf<Pt>()
                    for (chunk in el.textContent.split(*charArrayOf())) {
                        if (chunk.isEmpty()) continue
                        // Chunks that do not split into exactly two parts are skipped. A pair with
                        // a non-numeric half throws NumberFormatException and fails the whole
                        // load.
                        val xy = chunk.split(',')
                        if (xy.size == 2) pts.add(Pt(xy[0].toFloat(), xy[1].toFloat()))
                    }
                    // Width defaults to 4, an unknown tool becomes Pen, and an empty shape becomes
                    // null.
                    StrokeObj(parseColor(el.getAttribute("color")), el.floatAttr("width", 4f),
                        runCatching { Tool.valueOf(el.getAttribute("tool")) }.getOrDefault(Tool.Pen),
                        pts, el.getAttribute("shape").takeIf { it.isNotEmpty() })
                }
                "image" -> {
                    var assetId: String? = el.getAttribute("asset").takeIf { it.isNotEmpty() }
                    val fileRef = el.getAttribute("file").takeIf { it.isNotEmpty() }
                    // Handles an image that points at an archive file instead of an asset id. The
                    // bytes become a content-hashed asset, and the extension is the text after the
                    // last dot, or png if there is none. For example, "img/photo.JPG" gives "JPG",
                    // which addAsset stores as "jpg".
                    if (assetId == null && fileRef != null)
                        entries[fileRef]?.let { data -> assetId = addAsset(note, data, fileRef.substringAfterLast('.', "png")) }
                    // An image whose asset cannot be resolved gives null and is dropped.
                    assetId?.let { ImageObj(it, el.floatAttr("", 0f), el.floatAttr("", 0f), el.floatAttr("", 1f), el.floatAttr("", 1f), el.boolAttr(""), el.floatAttr("rot", 0f)) }
                }
                "text" -> TextObj(el.textContent, el.floatAttr("", 0f), el.floatAttr("", 0f), el.floatAttr("", 0.25f),
                    el.floatAttr("", 0.12f), parseColor(el.getAttribute("color")), el.floatAttr("size", 28f),
                    el.boolAttr("sticky"), parseColor(el.getAttribute("fill"), 0xFFFFE680.toInt()), el.floatAttr("rot", 0f))
                else -> null
            }
            // Unknown tags give null and are skipped. locked is read the same way for strokes,
            // images and text.
            o?.let {
                (el.getAttribute("").takeIf { s -> s.isNotEmpty() })?.let { id -> it.id = id }
                it.locked = el.boolAttr("locked")
                objs.add(it)
            }
        }
        // The page receives its whole object list in one call.
        p.setNoCheckpoint(objs)
        return p
    }

    private fun addAsset(note: Note, data: ByteArray, ext: String): String {
        // The id depends only on the bytes, so repeated file references to the same image share
        // one asset, and the extension from the first reference is the one kept.
        val sha = MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "".format(it) }.take(24)
        if (!note.assets.containsKey(sha)) note.assets[sha] = Asset(sha, data, ext.lowercase())
        return sha
    }
}
