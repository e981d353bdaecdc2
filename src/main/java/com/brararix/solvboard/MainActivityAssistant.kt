/*
 * The AI assistant on the board screen ([assistant]): opens AssistantPanel and runs the board
 * commands it hands back, as extensions of MainActivity.
 */
package com.brararix.solvboard

import com.brararix.solvboard.ai.BoardCommand

fun MainActivity.showAssistant() {}
fun MainActivity.runCommand(cmd: BoardCommand) {}
