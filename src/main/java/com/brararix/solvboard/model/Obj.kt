/*
 * Gives every drawable a random unique id and a lock flag.
 */
package com.brararix.solvboard.model

import java.util.UUID

/**
 * Base class for all drawables on a page.
 */
sealed class Obj {
    var id: String = UUID.randomUUID().toString()
    var locked: Boolean = false
}
