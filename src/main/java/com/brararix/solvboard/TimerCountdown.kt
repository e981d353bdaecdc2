/*
 * Runs the countdown display on a CountDownTimer that ticks every 250 ms. It shares the remaining
 * seconds and the running timer with its creator through Ref boxes. When the time runs out it
 * resets both, restores the go tile's glyph and caption and plays an alarm tone.
 */
package com.brararix.solvboard

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.CountDownTimer
import android.widget.TextView
import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.Ui
import kotlin.jvm.internal.Ref

class TimerCountdown internal constructor(
    private val left: Ref.IntRef,
    private val shown: TextView,
    private val timer: Ref.ObjectRef<CountDownTimer>,
    private val go: Ui.Tile,
    private val activity: MainActivity,
    millis: Long
) : CountDownTimer(millis, 250L) {
    override fun onFinish() {
        shown.text = "00:00"
        timer.element = null
        go.glyphView.text = "\u25B6"
        go.captionView.text = Strings.t("start")
        left.element = activity.timerMinutes * 60
        try {
            val tg = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            tg.startTone(93, 2500)
            // The generator is released 3000 ms later, after the 2500 ms tone has ended; any
            // exception from creating or starting the tone is ignored, so the reset above still
            // stands.
            activity.main.postDelayed({ tg.release() }, 3000L)
        } catch (e: Exception) {
        }
    }

    override fun onTick(ms: Long) {
        // Rounds up: with 1250 ms left the count is 2, and with 10 ms left it is still 1, so the
        // display shows zero only in onFinish.
        left.element = ((ms + 999) / 1000).toInt()
        shown.text = MainActivity.timerText(left.element)
    }
}
