/*
 * Finds page references in chat text with two regexes and checks each one against the board and
 * page counts. It returns the distinct valid refs in match order, plus the trimmed raw text of
 * each invalid match.
 */
package com.brararix.solvboard.ai

import kotlin.math.max

/**
 * Detects page references inside free-form chat text.
 *
 *  • "page 3" / "p. 3" / "الصفحة 3" → board 1, page 3
 *  • "page 2-4" / "صفحة 2-4" → board 2, page 4 (board-first)
 *  • "01-02" → board 1, page 2 (board-first, zero-padded)
 *
 * References outside the existing boards/pages are returned as invalid tags.
 */
object PageRefParser {
    private val withWord = Regex(
        "(?i)(?:\\bpages?\\b|\\bp\\.|صفح(?:ة|ه|ات)|الصفح(?:ة|ه|ات))\\s*(?:رقم\\s*)?(\\d{1,2})" +
            "(?:\\s*-\\s*(\\d{1,2}))?"
    )
    /**
     * Only a "0d-dd" pair that touches no other digit or hyphen matches, so "01-02" matches but
     * "101-02" does not.
     */
    private val padded = Regex("(?<![\\d\\-])(0\\d)-(\\d{2})(?![\\d\\-])")

    /** @param pageCount (board) → last page number of that board. */
    fun parse(message: String, boardCount: Int, pageCount: (Int) -> Int): Pair<List<PageRef>, List<String>> {
        val refs = ArrayList<PageRef>()
        val invalid = ArrayList<String>()
        fun add(b: Int, p: Int, tag: String) {
            // pageCount is called only for a board in range; with no boards, board 1 is still
            // accepted.
            if (b !in 1..max(1, boardCount) || p !in 1..pageCount(b)) {
                invalid.add(tag.trim()); return
            }
            val r = PageRef(b, p)
            // "page 01-02" matches both patterns, and the second hit is dropped here.
            if (!refs.contains(r)) refs.add(r)
        }
        for (m in withWord.findAll(message)) {
            val a = m.groupValues[1].toInt()
            val b = m.groups[2]?.value?.toInt()
            if (b != null) add(a, b, m.value) else add(1, a, m.value)
        }
        for (m in padded.findAll(message)) {
            add(m.groupValues[1].toInt(), m.groupValues[2].toInt(), m.value)
        }
        return refs to invalid
    }
}
