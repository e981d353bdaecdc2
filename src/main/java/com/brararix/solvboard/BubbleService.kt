/*
 * The floating button over other apps: one small bubble on each side edge that bubbleSides names
 * ("right", "left" or "both"). A tap on a bubble opens or folds its tiles: back to the board, a
 * screenshot, and hide. The right bubble can be dragged anywhere and keeps its place in bubbleX
 * (counted from the right edge) and bubbleY; the left one stays on its edge and keeps only its
 * height in bubbleLY. The service runs in the foreground with a note that opens the board.
 * hideFor makes the bubbles invisible for a while so a capture does not show them. start reads
 * the preferences again, so calling it after a change of sides places the bubbles anew.
 */
package com.brararix.solvboard

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.Toast

import com.brararix.solvboard.ui.Sounds
import com.brararix.solvboard.ui.Strings
import com.brararix.solvboard.ui.Ui

import kotlin.math.abs

/**
 * Overlay service for the floating bubbles that bring the board back or take a screenshot.
 */
class BubbleService : Service() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var wm: WindowManager
    private lateinit var ui: Ui
    /** The bubble windows now shown. */
    val bubbles = ArrayList<View>()
    private val showAgain = Runnable { for (b in bubbles) b.visibility = View.VISIBLE }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val prefs = Prefs(this)
        Strings.lang = prefs.lang
        ui = Ui(this, MainActivity.current?.get()?.ui?.pxPerMm
            ?: (Screen.pxPerMm(this, prefs) * Screen.uiScale(this, prefs)))
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        foreground()
        place()
        return START_STICKY
    }

    private fun foreground() {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("bubble", Strings.t("bubble"), NotificationManager.IMPORTANCE_MIN))
        val notification = Notification.Builder(this, "bubble")
            .setSmallIcon(R.drawable.ic_board).setContentTitle(Strings.t("bubble"))
            .setContentText(Strings.t("bubblenote"))
            .setContentIntent(PendingIntent.getActivity(this, 0, board(), PendingIntent.FLAG_IMMUTABLE))
            .build()
        // The manifest declares the specialUse type. Where the system still refuses, the
        // bubbles run in a plain service.
        try { startForeground(9, notification) } catch (e: Exception) { Telemetry.fail("bubble.foreground", e) }
    }

    private fun board(): Intent = Intent(this, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    private fun place() {
        removeAll()
        val prefs = Prefs(this)
        if (!prefs.bubble) { stopSelf(); return }
        if (prefs.bubbleSides != "left") add(true, prefs)
        if (prefs.bubbleSides != "right") add(false, prefs)
    }

    private fun add(right: Boolean, prefs: Prefs) {
        val lp = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT).apply {
            // With RIGHT gravity x counts from the right edge, so the tiles open toward the screen.
            gravity = Gravity.TOP or (if (right) Gravity.RIGHT else Gravity.LEFT)
            x = if (right && prefs.bubbleX >= 0) prefs.bubbleX else 0
            y = (if (right) prefs.bubbleY else prefs.bubbleLY).takeIf { it >= 0 }
                ?: (resources.displayMetrics.heightPixels / 2)
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (right) Gravity.END else Gravity.START
        }
        val menu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(ui.mm(1f), ui.mm(1f), ui.mm(1f), ui.mm(1f))
            background = ui.round(ui.bgPanel, 4f)
        }
        val handle = ui.label("✎", 7f, ui.text, true).apply {
            gravity = Gravity.CENTER
            background = ui.round(ui.accent, 6f)
            elevation = ui.mm(0.7f).toFloat()
        }
        box.addView(handle, LinearLayout.LayoutParams(ui.mm(12f), ui.mm(12f)))
        box.addView(menu)
        menu.addView(ui.tile("↩", Strings.t("goback")) {
            menu.visibility = View.GONE
            startActivity(board())
        }, ui.lp())
        menu.addView(ui.tile("⛶", Strings.t("screenshot")) {
            menu.visibility = View.GONE
            screenshot()
        }, ui.lp())
        menu.addView(ui.tile("✕", Strings.t("hidebubble")) {
            prefs.bubble = false
            Toast.makeText(this, Strings.t("bubblehidden"), Toast.LENGTH_LONG).show()
            stopSelf()
        }, ui.lp())
        // A press that moves less than 2 mm is a tap and folds the tiles open or shut; a longer
        // move drags the bubble (the left one only up and down) and saves where it was let go.
        var downX = 0f; var downY = 0f; var startX = 0; var startY = 0; var moved = false
        handle.setOnTouchListener { _, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = lp.x; startY = lp.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - downX; val dy = e.rawY - downY
                    if (moved || abs(dx) + abs(dy) >= ui.mm(2f)) {
                        moved = true
                        if (right) lp.x = (startX - dx.toInt()).coerceAtLeast(0)
                        lp.y = (startY + dy.toInt()).coerceAtLeast(0)
                        wm.updateViewLayout(box, lp)
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) {
                    Sounds.click()
                    menu.visibility = if (menu.visibility == View.GONE) View.VISIBLE else View.GONE
                } else if (right) { prefs.bubbleX = lp.x; prefs.bubbleY = lp.y } else prefs.bubbleLY = lp.y
            }
            true
        }
        try { wm.addView(box, lp); bubbles.add(box) } catch (e: Exception) { Telemetry.fail("bubble.show", e) }
    }

    /**
     * A projection kept by a running watch serves at once; otherwise the board is asked for a
     * screenshot, because only an Activity can ask for the media-projection consent.
     */
    private fun screenshot() {
        if (CaptureService.projection != null) CaptureService.start(this, 0, null)
        else startActivity(board().putExtra("screenshot", true))
    }

    private fun hideAWhile(ms: Long) {
        for (b in bubbles) b.visibility = View.INVISIBLE
        main.removeCallbacks(showAgain)
        main.postDelayed(showAgain, ms)
    }

    private fun removeAll() {
        for (b in bubbles) try { wm.removeView(b) } catch (_: Exception) {}
        bubbles.clear()
    }

    override fun onDestroy() {
        main.removeCallbacks(showAgain)
        removeAll()
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private var instance: BubbleService? = null

        /** Shows the bubbles, or places them again after a change of sides. */
        fun start(ctx: Context) {
            try { ctx.startService(Intent(ctx, BubbleService::class.java)) } catch (e: Exception) { Telemetry.fail("bubble.start", e) }
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, BubbleService::class.java)) }

        /** Hides the bubbles for ms milliseconds, e.g. while the screen is captured. */
        fun hideFor(ms: Long) { instance?.hideAWhile(ms) }
    }
}
