/*
 * Hosts a full-screen touch test. The ink surface fills a frame layout, and two buttons are
 * overlaid in the top-right and bottom-right corners: one clears the strokes, the other copies the
 * surface's text report to the clipboard and shows a toast. The ink field is set in onCreate
 * before the button lambdas that read it are created.
 */
package com.brararix.solvboard

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

class InputTestActivity : Activity() {

    private lateinit var ink: InkSurfaceView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ink = InkSurfaceView(this)
        val root = FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(20, 70, 50)) // chalk-board green
            addView(ink, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        }
        // Buttons are added after the surface, so they sit above it and take touches inside their
        // own bounds first.
        addButton(root, "Clear", Gravity.TOP or Gravity.END) { ink.clear() }
        addButton(root, "Copy report", Gravity.BOTTOM or Gravity.END) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("SolvBoard input report", ink.report()))
            Toast.makeText(this, "Report copied", Toast.LENGTH_SHORT).show()
        }
        setContentView(root)
        // Hides the status and navigation bars; with the sticky flag, a swipe shows them only
        // temporarily.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_FULLSCREEN or
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    private fun addButton(root: FrameLayout, label: String, gravity: Int,
                          onClick: () -> Unit) {
        val b = Button(this).apply {
            text = label
            textSize = 20f
            minHeight = 140
            minimumHeight = 140
            setOnClickListener { onClick() }
        }
        root.addView(b, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT, gravity).apply {
            // Margins are in raw pixels, not dp, so the visible gap changes with screen density.
            setMargins(24, 24, 24, 24)
        })
    }
}
