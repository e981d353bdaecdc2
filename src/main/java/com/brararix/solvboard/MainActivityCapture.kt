/*
 * Screen capture, write-on-screen and the floating bubble on the board screen ([capture]), as
 * extensions of MainActivity. Capture and write-on-screen both ask for the screen-capture consent
 * first; the captured picture comes back to MainActivity as the "capture" extra.
 */
package com.brararix.solvboard

import android.app.Activity
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.provider.Settings
import com.brararix.solvboard.ui.Strings

/** Asks for the consent, then hands it to CaptureService for one screenshot. */
fun MainActivity.startCapture() {
    val mpm = getSystemService(MediaProjectionManager::class.java) ?: return
    Telemetry.use("capture")
    startForResult(mpm.createScreenCaptureIntent()) { rc, data ->
        if (rc == Activity.RESULT_OK && data != null) CaptureService.start(this, rc, data)
        else { LiveInk.current?.comeBack(); toast(Strings.t("capturefailed")) }
    }
}

/** Asks for the consent, then opens the write-on-screen overlay that watches the screen. */
fun MainActivity.startLive() {
    val mpm = getSystemService(MediaProjectionManager::class.java) ?: return
    Telemetry.use("live")
    startForResult(mpm.createScreenCaptureIntent()) { rc, data ->
        if (rc != Activity.RESULT_OK || data == null) return@startForResult
        if (LiveInk.open(this, ui, rc, data) == null) toast(Strings.t("overlayno")) else moveTaskToBack(true)
    }
}

/** Shows the bubble when prefs.bubble is on and overlays are allowed; asks for that once. */
fun MainActivity.startBubble() {
    if (!prefs.bubble) { BubbleService.stop(this); return }
    if (Settings.canDrawOverlays(this)) { BubbleService.start(this); return }
    if (prefs.askedOverlay) return
    prefs.askedOverlay = true
    ui.dialog(Strings.t("bubble")) { body, dlg ->
        body.addView(ui.label(Strings.t("overlayask"), 4.5f))
        body.addView(ui.rowButton(Strings.t("ok"), primary = true) {
            dlg.dismiss()
            try {
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
            } catch (e: Exception) { toast(Strings.t("overlayno")) }
        })
    }.show()
}
