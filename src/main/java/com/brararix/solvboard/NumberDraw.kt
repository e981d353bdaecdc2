/*
 * Wraps the captured ref, activity, view, random and text as a no-argument function that calls
 * MainActivity.runLambda257 with them and returns its result.
 */
package com.brararix.solvboard

import android.widget.EditText
import android.widget.TextView
import java.util.Random
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda257(val ref: Ref.BooleanRef, val activity: MainActivity, val view: TextView, val random: Random, val text: EditText) : () -> Any? {
    public override fun invoke(): Any? {
        return MainActivity.runLambda257(this.ref, this.activity, this.view, this.random, this.text)
    }
}
