/*
 * Hands file f and name n to activity.renameNote and returns that call's Boolean result.
 */
package com.brararix.solvboard

import java.io.File

internal class NoteRenamer(private val activity: MainActivity) : (File, String) -> Boolean {
    public override fun invoke(f: File, n: String): Boolean {
        return this.activity.renameNote(f, n)
    }
}
