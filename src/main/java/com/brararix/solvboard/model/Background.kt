package com.brararix.solvboard.model

/**
 * Board surfaces. [Pure] uses the note's own pure colour; [Custom] uses the
 * note's [Note.customBackground].
 */
enum class Background { Blackboard, Greenboard, Pure, Custom, Whiteboard }
