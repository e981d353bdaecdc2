/*
 * Passes each string it receives, unchanged, to activity.toast.
 */
package com.brararix.solvboard

internal class MainActivityOnCreate5(private val activity: MainActivity) : (String) -> Unit {
    public override fun invoke(it: String) {
        this.activity.toast(it)
    }
}
