/*
 * A click listener that keeps a Ref box with the current choice, an item, a callback, the row's
 * values, the row and the activity, and hands them and the clicked view to
 * MainActivity.choiceClicked.
 */
package com.brararix.solvboard

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class ChoiceClick(val current: Ref.ObjectRef<Any>, val item: Any?, val pick: ((Any?) -> Any?), val values: List<*>, val row: LinearLayout, val activity: MainActivity) : View.OnClickListener {
    public override fun onClick(view: View?) {
        MainActivity.choiceClicked(this.current, this.item, this.pick, this.values, this.row, this.activity, view)
    }
}
