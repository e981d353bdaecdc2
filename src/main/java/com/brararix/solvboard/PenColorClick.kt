/*
 * A click listener holding a pen style, its slot, the activity, a colour and a dialog, which passes
 * them and the clicked view to MainActivity.penColorChosen.
 */
package com.brararix.solvboard

import android.app.Dialog
import android.view.View
import com.brararix.solvboard.model.PenStyle

class PenColorClick(val style: PenStyle, val slot: Int, val activity: MainActivity, val color: Int, val dialog: Dialog) : View.OnClickListener {
    public override fun onClick(view: View?) {
        MainActivity.penColorChosen(this.style, this.slot, this.activity, this.color, this.dialog, view)
    }
}
