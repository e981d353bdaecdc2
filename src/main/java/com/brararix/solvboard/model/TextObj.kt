/*
 * A mutable text box with position, size, text color, font size, rotation, and a sticky flag with
 * its fill color.
 */
package com.brararix.solvboard.model

class TextObj(
    var text: String,
    var x: Float, var y: Float, var w: Float = .25f, var h: Float = .12f,
    var color: Int = 0xFFFFFFFF.toInt(), var size: Float = 28f,
    var sticky: Boolean = false,
    var fill: Int = 0xFFFFE680.toInt(),
    var rot: Float = 0f,
) : Obj()
