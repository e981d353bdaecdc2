/*
 * Passes b before a to compareValues to get descending order; every element must be a File, and a
 * missing file (lastModified 0) sorts last.
 */
package com.brararix.solvboard

import java.io.File

// Orders note files newest first.
class NewestFirst<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as File).lastModified(), (a as File).lastModified())
    }
}
