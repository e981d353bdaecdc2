/*
 * Forwards text, prompt and prev, in that same order, to activity.exportTo.
 */
package com.brararix.solvboard

internal class ExportForwarder(private val activity: MainActivity) : (String, String, String) -> Unit {
    public override fun invoke(text: String, prompt: String, prev: String) {
        this.activity.exportTo(text, prompt, prev)
    }
}
