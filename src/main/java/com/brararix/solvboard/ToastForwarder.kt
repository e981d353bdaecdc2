/*
 * Passes each string it receives, unchanged, to activity.toast.
 */
package com.brararix.solvboard

internal class ToastForwarder(private val activity: MainActivity) : (String) -> Unit {
    public override fun invoke(it: String) {
        this.activity.toast(it)
    }
}
