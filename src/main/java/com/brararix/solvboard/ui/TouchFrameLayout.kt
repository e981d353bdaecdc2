/*
 * A FrameLayout, built from an Activity, that passes every touch event straight to FrameLayout's
 * standard dispatch.
 */
package com.brararix.solvboard.ui

import android.app.Activity
import android.view.MotionEvent
import android.widget.FrameLayout

class TouchFrameLayout(ctx: Activity) : FrameLayout(ctx) {
    override fun dispatchTouchEvent(e: MotionEvent): Boolean = super.dispatchTouchEvent(
        e,
    )
}
