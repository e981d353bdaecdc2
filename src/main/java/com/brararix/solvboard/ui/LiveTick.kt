/*
 * Self-rescheduling refresher for the vote-results dialog, run on `phones.main`. Each pass reads
 * the vote's version and rebuilds the total, bars and voter list only when it differs from `seen`.
 * `seen` is shared with the caller, so an initial value that differs forces a first build. The
 * loop ends when the dialog is no longer showing, because that pass posts nothing.
 */
package com.brararix.solvboard.ui

import com.brararix.solvboard.server.ClassServer
import kotlin.jvm.internal.Ref

// Refreshes the open vote-results dialog every 700 ms while it is showing;
// the view is only rebuilt when the vote's version has changed.
class LiveTick(
    private val dlg: android.app.Dialog,
    private val v: ClassServer.Vote,
    private val seen: Ref.IntRef,
    private val total: android.widget.TextView,
    private val bars: Phones.Bars,
    private val whoScroll: android.widget.ScrollView,
    private val phones: Phones,
    private val who: android.widget.LinearLayout,
) : Runnable {
    override fun run() {
        if (!dlg.isShowing) return
        val ver = v.version()
        // The version check avoids rebuilding the voter views every 700 ms when nothing has
        // changed.
        if (ver != seen.element) {
            seen.element = ver
            total.text = "${v.voters()} ${Strings.t("votes")}" +
                    if (v.ended) "  ·  " + Strings.t("voteended") else ""
            bars.invalidate()
            phones.liveShowWho(who, v)
            // With more than five entries the list is capped at 80 mm and scrolls; otherwise it
            // wraps its content.
            whoScroll.layoutParams = whoScroll.layoutParams.apply {
                height = if (v.list().size > 5) phones.ui.mm(80f)
                else android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            }
        }
        phones.main.postDelayed(this, 700)
    }
}
