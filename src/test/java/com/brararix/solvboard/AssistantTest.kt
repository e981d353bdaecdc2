/*
 * Drives MainActivity's assistant panel under Robolectric against an AiStubServer that offers the
 * single model "m1". Each test opens the board with optional text boxes and opens the panel from
 * its tile. The online cases then fill the school preset with the server's chat address and model,
 * test it and save it before acting. Replies arrive asynchronously, so helpers gather every text
 * in a view tree and poll the main looper until a wanted text appears.
 */
package com.brararix.solvboard

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brararix.solvboard.model.TextObj
import com.brararix.solvboard.stub.AiStubServer
import com.brararix.solvboard.ui.AssistantPanel
import com.brararix.solvboard.ui.Strings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, which stop()
     * shuts down after the test.
     */
    private val stub = AiStubServer(listOf("m1")).start(0)
    @After fun stop() = stub.stop()

    /**
     * Depth first, this adds the text of v and of every TextView below it to out. The recursion
     * passes the same list down. EditText is a TextView, so typed field contents are included.
     */
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView) out += v.text.toString()
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    /**
     * Checks up to 500 times, 20 ms apart, so it gives up after roughly 10 s. Before each check it
     * runs the queued main-looper tasks so posted replies reach the views. It matches substrings,
     * and on failure it reports every text it saw.
     */
    private fun waitFor(v: View, what: String) {
        for (i in 0 until 500) { idle(); if (texts(v).any { what in it }) return; Thread.sleep(20) }
        throw AssertionError("no \"$what\" in ${texts(v)}")
    }

    /** The board screen with the assistant opened from its tile. */
    private fun open(vararg boxes: String): Pair<MainActivity, AssistantPanel> {
        // Labels are looked up through Strings.t, so the language must be fixed before the
        // activity builds its views.
        Strings.lang = "en"
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
        // The i-th box is placed at x 0.1, y 0.1 + 0.2·i, so the third box sits at y 0.5 and the
        // boxes do not overlap.
        boxes.forEachIndexed { i, t -> a.board.addObject(TextObj(t, 0.1f, 0.1f + i * 0.2f), false) }
        a.root.byText(Strings.t("assistant"))!!.performClick(); idle()
        // single() fails unless exactly one AssistantPanel is a direct child of root.
        return a to (0 until a.root.childCount).map { a.root.getChildAt(it) }.filterIsInstance<AssistantPanel>().single()
    }

    /** Sets up the school preset on the stand-in server; leaves the settings shown. */
    private fun connect(p: AssistantPanel) {
        p.byText("⚙")!!.performClick()
        p.byText("School server")!!.performClick()
        // Fields are found by their translated hint; first() throws if no EditText below p has
        // that hint.
        fun field(hint: String) = p.allEdits().first { it.hint == Strings.t(hint) }
        field("aiaddress").setText(stub.chatUrl)
        field("aimodel").setText("m1")
        p.byText(Strings.t("aitest"))!!.performClick()
        // The test result must show before saving, so the settings that get stored are ones that
        // reached the server.
        waitFor(p, Strings.t("aiworks"))
        p.byText(Strings.t("save"))!!.performClick()
    }

    /**
     * Collects every EditText at or below this view, in child order.
     */
    private fun View.allEdits(): List<EditText> = when (this) {
        is EditText -> listOf(this)
        is android.view.ViewGroup -> (0 until childCount).flatMap { getChildAt(it).allEdits() }
        else -> emptyList()
    }

    @Test fun settingsTestReachesTheServer() {
        val (_, p) = open()
        connect(p)
        waitFor(p, Strings.t("nomodels"))
        // Passes only if the settings test sent at least one request whose path ends in /models.
        assertTrue(stub.requests.any { it.path.endsWith("/models") })
    }

    @Test fun chatPromptGetsItsReply() {
        val (_, p) = open("2 + 3 = ?")
        connect(p)
        // connect leaves the settings open, so goback returns to the actions first.
        p.byText(Strings.t("goback"))!!.performClick()
        p.byText(Strings.t("solve"))!!.performClick()
        waitFor(p.log, Strings.t("yes"))
        p.log.byText(Strings.t("yes"))!!.performClick()
        waitFor(p.log, Strings.t("solveprompt"))
        // The last request to the server must carry the text box's content, which shows the page
        // text went into the prompt.
        assertTrue(stub.requests.last().body.contains("2 + 3 = ?"))
    }

    /**
     * No connect here: typed shortcuts are handled without the server.
     */
    @Test fun typedShortcutOpensItsTool() {
        val (a, p) = open()
        p.input.setText("ruler")
        p.byText(Strings.t("send"))!!.performClick()
        idle()
        assertTrue(a.instruments.any)
        p.input.setText("np")
        p.byText(Strings.t("send"))!!.performClick()
        idle()
        // "np" added a second page, and the log confirms it with a "✓" line.
        assertEquals(2, a.board.note.board1.size)
        assertNotNull(p.log.byText("✓ " + Strings.t("newpage")))
    }

    @Test fun quizReplyShowsItsQuestions() {
        val (_, p) = open("Water boils at 100 degrees", "Ice melts at 0 degrees")
        connect(p)
        p.byText(Strings.t("goback"))!!.performClick()
        p.byText(Strings.t("quiz"))!!.performClick()
        waitFor(p.log, Strings.t("yes"))
        p.log.byText(Strings.t("yes"))!!.performClick()
        // The quiz questions are judged shown when a box's sentence appears in the log.
        waitFor(p.log, "Water boils at 100 degrees")
        assertNotNull(p.log.byText(Strings.t("startasvote")))
    }

    /**
     * No connect here: the summary is built without the server.
     */
    @Test fun offlineSummaryOfThePage() {
        val (_, p) = open("The Nile is the longest river in Africa.",
            "The Nile flows north into the Mediterranean Sea.", "Many cities stand on the Nile.")
        p.byText(Strings.t("summaryoff"))!!.performClick()
        waitFor(p.log, "Nile")
        // Passes if any log text holds a bullet or the word Nile.
        assertTrue(texts(p.log).any { "•" in it || "Nile" in it })
    }
}
