/*
 * Checks the capture entries of MainActivity: menu items that ask for screen-capture consent and
 * then start CaptureService, the live ink overlay, and the bubble service. The consent request is
 * read from the activity's next start-for-result and answered with RESULT_OK through Robolectric's
 * shadow. The service that starts as a result is then read from the application shadow.
 */
package com.brararix.solvboard

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import com.brararix.solvboard.ui.Strings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private fun start(): MainActivity {
        Strings.lang = "en"
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    /** Opens the menu and taps the entry labelled by key; returns the consent request. */
    private fun fromMenu(a: MainActivity, key: String): Intent {
        a.root.byText(Strings.t("menubtn"))!!.performClick(); idle()
        // The menu is a dialog, so the entry is searched in the latest dialog's decor view.
        ShadowDialog.getLatestDialog().window!!.decorView.byText(Strings.t(key))!!.performClick(); idle()
        // This throws if the entry started no activity for a result.
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    @Test fun captureAsksConsentAndStartsTheService() {
        val a = start()
        val ask = fromMenu(a, "capture")
        // Replaying the consent intent with RESULT_OK is what makes the activity start the
        // service.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, Intent())
        val svc = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(CaptureService::class.java.name, svc.component!!.className)
        assertEquals(Activity.RESULT_OK, svc.getIntExtra("code", 0))
        // The default of true means this passes only when "watch" is present and false.
        assertTrue(!svc.getBooleanExtra("watch", true))
    }

    @Test fun liveInkOpensTakesAStrokeClearsAndCloses() {
        val a = start()
        shadowOf(a).receiveResult(fromMenu(a, "live"), Activity.RESULT_OK, Intent())
        val live = LiveInk.current!!
        // Here the default is false, so the live entry must set "watch" to true.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.getBooleanExtra("watch", false))
        // The ink view is given an 800x450 size so the stroke's pixels fall inside it.
        live.ink.layout(0, 0, 800, 450)
        live.ink.stroke(100f, 100f, 300f, 200f)
        assertEquals(1, live.ink.strokes.size)
        live.bar.byText(Strings.t("liveclear"))!!.performClick()
        assertTrue(live.ink.strokes.isEmpty())
        // Closing must clear LiveInk.current.
        live.close()
        assertNull(LiveInk.current)
    }

    @Test fun bubbleStartsWithOverlayPermissionAndHidesForACapture() {
        // Overlay permission is granted before start, so the activity starts BubbleService on
        // launch.
        ShadowSettings.setCanDrawOverlays(true)
        start()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(BubbleService::class.java.name, started.component!!.className)
        // Robolectric only records startService, so the service is built and started here
        // directly.
        val s = Robolectric.buildService(BubbleService::class.java).create().startCommand(0, 1).get()
        assertNotNull(s.bubbles.firstOrNull())
        BubbleService.hideFor(1_800)
        assertTrue(s.bubbles.all { it.visibility == View.INVISIBLE })
        // Advancing the clock by the same 1 800 ms runs the delayed step that shows the bubbles
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_800))
        assertTrue(s.bubbles.all { it.visibility == View.VISIBLE })
    }
}
