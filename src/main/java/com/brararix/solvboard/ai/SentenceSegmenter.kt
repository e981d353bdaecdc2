/*
 * Walks the text line by line: page marker lines only update the current page, bullet and heading
 * lines become one unit each, and other lines split into sentences. Every unit carries the latest
 * page and its index in the output list.
 */
package com.brararix.solvboard.ai

/**
 * Splits page text into addressable units — headings, bullets, sentences. Words are
 * Unicode letters/digits; terminators are the usual ones plus the Arabic ones (؟ ؛ …);
 * lines recognised by [OfflineSummarizer.pageMarker] set the page of the following units.
 *
 * Sentences come only from paragraph text; bullets and headings are units in their own
 * right.
 */
object SentenceSegmenter {

    class Unit(
        val text: String,
        val heading: Boolean,
        val bullet: Boolean,
        val page: String?,       // last page marker seen, null before any marker
        val index: Int
    )

    /**
     * The lookbehind keeps the terminator on its sentence, so "Hi. Bye!" gives "Hi." and "Bye!".
     */
    private val split = Regex("(?<=[.!?؟؛…])\\s+")
    /**
     * Matches "- item", "3) item" or "a. item"; a bullet line is never treated as a heading.
     */
    private val bullet = Regex("^\\s*([-•*·▪●–]|\\d{1,2}[.)]|[a-zA-Z][.)])\\s+")
    private val word = Regex("[\\p{L}\\p{N}]+")

    fun units(text: String): List<Unit> {
        val out = ArrayList<Unit>()
        var page: String? = null
        for (line in text.replace("\r", "").split('\n')) {
            val t = line.trim()
            if (t.isEmpty()) continue
            val marker = OfflineSummarizer.pageMarker(t)
            if (marker != null) {
                page = marker
                continue
            }
            val isB = bullet.containsMatchIn(t)
            val isH = !isB && isHeading(t)
            if (isB || isH) {
                out.add(Unit(t, isH, isB, page, out.size))
                continue
            }
            for (part in split.split(t)) {
                val s = part.trim()
                if (s.isNotEmpty()) out.add(Unit(s, false, false, page, out.size))
            }
        }
        return out
    }

    /** Short, unpunctuated, non-formula lines read as headings. */
    fun isHeading(line: String): Boolean {
        // A line starting with '#' is a heading whatever its length.
        if (line.startsWith('#')) return true
        if (line.length > 60 || line.length < 3) return false
        val last = line.last()
        // "Forces:" is a heading, but "Forces." is not.
        if (last in ".!?؟,،;؛:") return last == ':'   // a colon still introduces
        val words = words(line)
        // "Chapter 2 Forces" has three words, so it is a heading unless isFormula accepts it.
        return words.size in 1..6 && !OfflineSummarizer.isFormula(line)
    }

    fun words(s: String): List<String> = word.findAll(s).map { it.value }.toList()
}
