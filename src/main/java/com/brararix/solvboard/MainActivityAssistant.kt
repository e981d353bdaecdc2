/*
 * The AI assistant on the board screen ([assistant]): opens AssistantPanel beside the board and
 * runs the board commands it hands back, as extensions of MainActivity. runCommand is the one
 * place that turns a BoardCommand into the feature that already exists for it.
 */
package com.brararix.solvboard

import android.view.Gravity
import android.widget.FrameLayout
import com.brararix.solvboard.ai.BoardCommand
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.ui.AssistantPanel

fun MainActivity.showAssistant() {
    Telemetry.use("assistant")
    lateinit var panel: AssistantPanel
    panel = AssistantPanel(this, ui, prefs, io, main, board, pageReader(), { runCommand(it) }) { root.removeView(panel) }
    root.addView(panel, FrameLayout.LayoutParams(ui.mm(150f), -1, Gravity.END))
}

/** Runs one command that AssistantCommands allowed; an id it does not know does nothing. */
fun MainActivity.runCommand(cmd: BoardCommand) {
    Telemetry.use("assistant.do", cmd.doing)
    when (cmd.doing) {
        "smartpen_on" -> if (!smartOn) { cmd.lang?.let { prefs.smartLang = it }; toggleSmart() }
        "smartpen_off" -> if (smartOn) toggleSmart()
        "new_page" -> board.newPage()
        "next_page" -> board.nextPage()
        "prev_page" -> board.prevPage()
        "eraser" -> setTool(Tool.Eraser)
        "highlighter" -> setTool(Tool.Highlighter)
        "laser" -> setTool(Tool.Laser)
        "select" -> setTool(Tool.Select)
        "write" -> cmd.text?.let { addText(it, 28f, false) }
        "vote" -> phones.voteWith(cmd.text.orEmpty(), cmd.options.orEmpty(), cmd.multiple)
        // The rest are entries of the tools dialog; the set square is its 45° one.
        else -> {
            val key = if (cmd.doing == "setsquare") "square45" else cmd.doing
            tools().firstOrNull { it.second == key }?.third?.invoke()
        }
    }
}
