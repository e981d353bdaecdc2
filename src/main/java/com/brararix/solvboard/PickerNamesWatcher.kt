/*
 * On every edit, saves the whole picker text as the student names, clears the list of names
 * already picked, and calls showChips, if it is set, to redraw from the new text.
 */
package com.brararix.solvboard

import android.text.Editable
import android.text.TextWatcher

class PickerNamesWatcher internal constructor(private val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(e: Editable?) {
        activity.prefs.studentNames = e.toString()
        activity.picked.clear()
        activity.showChips?.invoke()
    }

    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, n: Int) {
    }

    override fun onTextChanged(s: CharSequence?, st: Int, a: Int, c: Int) {
    }
}
