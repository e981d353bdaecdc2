/*
 * A click listener that keeps a Ref box, an item, a callback, a list, a layout and the activity,
 * and hands them and the clicked view to MainActivity.clickLambda68.
 */
package com.brararix.solvboard

import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class MainActivityExternalSyntheticLambda68(val ref: Ref.ObjectRef<Any>, val item: Any?, val function: ((Any?) -> Any?), val list: List<*>, val layout: LinearLayout, val activity: MainActivity) : View.OnClickListener {
    public override fun onClick(view: View?) {
        MainActivity.clickLambda68(this.ref, this.item, this.function, this.list, this.layout, this.activity, view)
    }
}
