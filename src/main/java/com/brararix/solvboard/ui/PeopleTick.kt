/*
 * Once-a-second loop for the attendance dialog, posted on `phones.main`. It rebuilds the header
 * and both lists through `Phones.showAttendees` only when the attendance version differs from the
 * shared `seen` counter. It stops by not reposting once the dialog closes.
 */
package com.brararix.solvboard.ui

import com.brararix.solvboard.server.ClassServer
import kotlin.jvm.internal.Ref

// Refreshes the open attendance dialog every second while it is showing;
// the list is only rebuilt when the attendance version has changed.
class PeopleTick(
    private val dlg: android.app.Dialog,
    private val a: ClassServer.Attendance,
    private val seen: Ref.IntRef,
    private val phones: Phones,
    private val count: android.widget.TextView,
    private val rows: android.widget.LinearLayout,
    private val head: android.widget.LinearLayout,
) : Runnable {
    override fun run() {
        if (!dlg.isShowing) return
        val ver = a.version()
        if (ver != seen.element) {
            seen.element = ver
            phones.showAttendees(count, a, rows, head)
        }
        // The repost happens even when nothing changed, so the loop keeps polling while the dialog
        // is open.
        phones.main.postDelayed(this, 1000)
    }
}
