/*
 * Identifies one board page; equality compares board and page, so board 1, page 3 prints as
 * "01-03" and hashes to 1003.
 */
package com.brararix.solvboard.ai

import java.util.Locale

/**
 * A reference to one page of one board, labelled `BB-PP` (board, then page — both
 * two-digit, e.g. 01-02).
 */
class PageRef(val board: Int, val page: Int) {
    val label: String get() = String.format(Locale.ROOT, "%02d-%02d", board, page)
    override fun equals(other: Any?) = other is PageRef && other.board == board && other.page == page
    override fun hashCode() = board * 1000 + page
}
