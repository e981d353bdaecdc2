/*
 * Wraps the captured no-repeat flag, activity, shown view, random and upto field as a no-argument
 * function that calls MainActivity.drawNumber with them and returns its result.
 */
package com.brararix.solvboard

import android.widget.EditText
import android.widget.TextView
import java.util.Random
import kotlin.jvm.internal.Ref

class NumberDraw(val norepeat: Ref.BooleanRef, val activity: MainActivity, val shown: TextView, val random: Random, val upto: EditText) : () -> Any? {
    public override fun invoke(): Any? {
        return MainActivity.drawNumber(this.norepeat, this.activity, this.shown, this.random, this.upto)
    }
}
