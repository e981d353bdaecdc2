/*
 * A picture on a page: the id of its asset in the note, its box as page fractions, and its rotation
 * in degrees about the box centre. bg marks the paper picture, drawn under everything else and left
 * out of hit tests and lasso selection.
 */
package com.brararix.solvboard.model

class ImageObj(
    var asset: String,
    var x: Float, var y: Float, var w: Float, var h: Float,
    var bg: Boolean,
    var rot: Float,
) : Obj()
