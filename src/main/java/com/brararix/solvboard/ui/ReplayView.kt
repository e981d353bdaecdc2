/*
 * Full-screen lesson player that draws a timeline at `position` through `LessonPainter` on a stage
 * above a bottom control bar. While playing, a per-frame tick advances `position` by elapsed
 * uptime times `speed`, then refreshes the seek bar, clock and stage through `show()`.
 * `setPlaying` is the single place that starts or stops the tick. `stop()` must run before
 * discarding the view because it releases the painter.
 */
package com.brararix.solvboard.ui

import android.view.Gravity
import com.brararix.solvboard.model.Lesson
import com.brararix.solvboard.model.Note

// Replay player for a lesson timeline: play/pause, restart, seeking,
// 1×/2×/4× speed, video export and close.
class ReplayView(ctx: android.content.Context, private val ui: Ui,
                 note: Note, tl: Lesson.Timeline,
                 private val aspect: Float,
                 private val onClose: () -> Unit,
                 private val onVideo: (Float) -> Unit)
    : android.widget.FrameLayout(ctx) {

    private val painter = LessonPainter(note, tl)
    /**
     * Held to at least 1 ms, so an empty timeline still gives a nonzero seek range.
     */
    private val dur = maxOf(1L, tl.durationMs)

    private var position = 0L
    private var speed = 1f
    private var playing = true
    /**
     * Uptime of the last advance; elapsed time is measured from it.
     */
    private var last = 0L

    private val stage = object : android.view.View(ctx) {
        override fun onDraw(c: android.graphics.Canvas) {
            if (width <= 0 || height <= 0) return
            painter.draw(c, width, height, LessonPainter.fit(width, height, aspect), position)
        }
    }
    private val time = ui.label("", 4.5f, ui.text).apply { gravity = Gravity.CENTER; minimumWidth = ui.mm(30f) }
    /**
     * The seek bar counts in 100 ms steps; for example, 65,000 ms gives a maximum of 650.
     */
    private val seek = android.widget.SeekBar(ctx).apply { max = (dur / 100).toInt().coerceAtLeast(1) }
    private lateinit var play: Ui.Tile

    private val speeds = mutableListOf<Pair<Float, Ui.Tile>>()

    private val tick = object : Runnable {
        override fun run() {
            val now = android.os.SystemClock.uptimeMillis()
            if (playing) {
                // For example, a 16 ms frame at 4× moves the position 64 ms forward, clamped at
                // `dur`.
                position = minOf(dur, position + ((now - last) * speed).toLong())
                last = now
                // Reaching the end pauses playback; `setPlaying(false)` draws the final frame, so
                // this pass returns early.
                if (position >= dur) { setPlaying(false); return }
            }
            show()
            if (playing) postOnAnimation(this)
        }
    }

    init {
        setBackgroundColor(0xFF000000.toInt())
        isClickable = true                 // touches don't reach the views behind

        addView(stage, android.widget.FrameLayout.LayoutParams(-1, -1).apply {
            bottomMargin = ui.mm(30f)      // room for the control bar
        })

        // Control bar pinned to the bottom.
        val bar = android.widget.LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.round(ui.bgPanel, 5f)
            setPadding(ui.mm(2f), ui.mm(1.5f), ui.mm(2f), ui.mm(1.5f))
            // `play` is assigned here, which must happen before the `setPlaying(true)` call at the
            // end of `init`.
            addView(ui.tile("⏸", Strings.t("pause")) { setPlaying(!playing) }
                .also { play = it }, ui.lp())
            addView(ui.tile("⏮", Strings.t("restart")) { position = 0; setPlaying(true) }, ui.lp())
            addView(seek, android.widget.LinearLayout.LayoutParams(0, ui.mm(14f), 1f))
            addView(time, ui.lp())
            listOf(1f, 2f, 4f).forEach { s ->
                val t = ui.tile("${s.toInt()}×") { speed = s; markSpeed() }
                speeds += s to t
                addView(t, ui.lp())
            }
            // Playback is paused before the current speed is handed to the export callback.
            addView(ui.tile("🎬", Strings.t("savevideo")) { setPlaying(false); onVideo(speed) }, ui.lp())
            addView(ui.tile("✕", Strings.t("close")) { stop(); onClose() }, ui.lp())
        }
        addView(bar, android.widget.FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply {
            setMargins(ui.mm(6f), 0, ui.mm(6f), ui.mm(3f))
        })

        seek.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(s: android.widget.SeekBar) {}
            override fun onStopTrackingTouch(s: android.widget.SeekBar) {}
            override fun onProgressChanged(s: android.widget.SeekBar, p: Int, u: Boolean) {
                // Only user drags set the position, because `show()` also writes `progress` and
                // would otherwise feed back into this listener.
                if (u) { position = p * 100L; show() }
            }
        })
        // This runs after the speed tiles exist, so the 1× tile starts highlighted.
        markSpeed()
        setPlaying(true)
    }

    private fun markSpeed() { speeds.forEach { (s, t) -> t.on = s == speed } }

    private fun setPlaying(p: Boolean) {
        // Pressing play at the end restarts from zero.
        if (p && position >= dur) position = 0
        playing = p
        play.glyphView.setText(if (p) "⏸" else "▶")
        play.captionView.setText(Strings.t(if (p) "pause" else "play"))
        // Removing the callbacks first stops two tick loops from running at once.
        removeCallbacks(tick)
        // Resetting `last` keeps paused time from being added on the next tick.
        last = android.os.SystemClock.uptimeMillis()
        if (p) postOnAnimation(tick) else show()
    }

    private fun clock(ms: Long): String {
        val s = ms / 1000
        // For example, 125,000 ms gives "2:05"; minutes are not wrapped into hours.
        return "%d:%02d".format(s / 60, s % 60)
    }

    private fun show() {
        seek.progress = (position / 100).toInt()
        time.text = "${clock(position)} / ${clock(dur)}"
        stage.invalidate()
    }

    fun stop() {
        playing = false
        removeCallbacks(tick)
        // The painter is released here, so this view should not be drawn again after `stop()`.
        painter.release()
    }
}
