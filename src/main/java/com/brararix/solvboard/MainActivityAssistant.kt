/*
 * The AI assistant on the board screen ([assistant]): opens AssistantPanel beside the board and
 * runs the board commands it hands back, as extensions of MainActivity. runCommand is the one
 * place that turns a BoardCommand into the feature that already exists for it.
 */
package com.brararix.solvboard

import android.view.Gravity
import android.widget.FrameLayout
import com.brararix.solvboard.ai.BoardCommand
import com.brararix.solvboard.board.InstrumentLayer
import com.brararix.solvboard.model.Tool
import com.brararix.solvboard.ui.AssistantPanel
import com.brararix.solvboard.ui.CurtainView
import com.brararix.solvboard.ui.SpotlightView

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
        "calculator" -> showCalculator()
        "ruler" -> instruments.add(InstrumentLayer.Kind.Ruler)
        "protractor" -> instruments.add(InstrumentLayer.Kind.Protractor)
        "setsquare" -> instruments.add(InstrumentLayer.Kind.Square45)
        "compass" -> instruments.addCompass()
        "timer" -> showTimer()
        "picker" -> showPicker()
        "spotlight" -> overlay { SpotlightView(this, ui.pxPerMm, it) }
        "curtain" -> overlay { CurtainView(this, ui.pxPerMm, it) }
        "periodic" -> insertPeriodic()
        "new_page" -> board.newPage()
        "next_page" -> board.nextPage()
        "prev_page" -> board.prevPage()
        "pen" -> setTool(Tool.Pen)
        "eraser" -> setTool(Tool.Eraser)
        "highlighter" -> setTool(Tool.Highlighter)
        "laser" -> setTool(Tool.Laser)
        "select" -> setTool(Tool.Select)
        "write" -> cmd.text?.let { addText(it, 28f, false) }
        "vote" -> phones.voteWith(cmd.text.orEmpty(), cmd.options.orEmpty(), cmd.multiple)
    }
}
