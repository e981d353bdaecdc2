/*
 * Holds a note's metadata, its surface settings, two paged boards and its asset map. Each board
 * starts with one empty Page, and assets are keyed by the content-derived id from addAsset.
 */
package com.brararix.solvboard.model

import java.time.Instant
import java.util.UUID

// -----------------------------------------------------------------------------
// Note = { meta, board 1, board 2, assets }.
// Each board is a paged workspace: a list of pages.
// -----------------------------------------------------------------------------

class Note(
    var id: String = UUID.randomUUID().toString(),
    var name: String = "",
) {
    var created: String = Instant.now().toString()
    /**
     * Starts equal to created and is stored as an ISO-8601 instant string.
     */
    var modified: String = created
    var className: String = ""
    var background: Background = Background.Greenboard
    var pure: String = "#FF1E3A5F"       // solid surface colour for [Background.Pure]
    var customBackground: ByteArray? = null  // surface image for [Background.Custom]
    var dirty = false
    /** Raw journal bytes, if any. */
    var journal: ByteArray? = null
    val board1: MutableList<Page> = mutableListOf(Page())
    val board2: MutableList<Page> = mutableListOf(Page())
    val assets: MutableMap<String, Asset> = HashMap()
}
