/*
 * Lists the tool kinds a stroke can record.
 */
package com.brararix.solvboard.model

enum class Tool { Pen, Highlighter, Eraser, Laser, Select }
