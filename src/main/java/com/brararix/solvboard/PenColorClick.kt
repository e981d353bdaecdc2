/*
 * A click listener holding a pen style, i, j, the activity and a dialog, which passes them and the
 * clicked view to MainActivity.clickLambda263.
 */
package com.brararix.solvboard

import android.app.Dialog
import android.view.View
import com.brararix.solvboard.model.PenStyle

class MainActivityExternalSyntheticLambda263(val style: PenStyle, val i: Int, val activity: MainActivity, val j: Int, val dialog: Dialog) : View.OnClickListener {
    public override fun onClick(view: View?) {
        MainActivity.clickLambda263(this.style, this.i, this.activity, this.j, this.dialog, view)
    }
}
