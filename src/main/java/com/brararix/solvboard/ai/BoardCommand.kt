/*
 * One board action, the same shape for every kind: `doing` is the action key (the "do" field of
 * an ACTIONS object), lang is the smart-pen language, text is the text to write or the vote
 * question, and options and multiple belong to a vote. Fields a kind does not use stay at their
 * defaults; AssistantCommands.validate clears or rebuilds them.
 */
package com.brararix.solvboard.ai

data class BoardCommand(
    val doing: String,
    val lang: String? = null,
    val text: String? = null,
    val options: List<String>? = null,
    val multiple: Boolean = false,
)
