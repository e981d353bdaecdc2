/*
 * Forwards its single string argument, unchanged, to activity.toast.
 */
package com.brararix.solvboard

internal class MainActivityOnCreate8(private val activity: MainActivity) : (String) -> Unit {
    public override fun invoke(it: String) {
        this.activity.toast(it)
    }
}
