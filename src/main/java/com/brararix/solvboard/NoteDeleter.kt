/*
 * Passes the given note file to activity.deleteNote and returns nothing.
 */
package com.brararix.solvboard

import java.io.File

internal class NoteDeleter(private val activity: MainActivity) : (File) -> Unit {
    public override fun invoke(f: File) {
        this.activity.deleteNote(f)
    }
}
