/*
 * Supplies the board's pixel-per-millimetre scale and its two eraser widths.
 */
package com.brararix.solvboard.board

/** Pixel scale and eraser sizes in millimetres. */
interface BoardConfig {
    val pxPerMm: Float
    val eraserMm: Float
    val handEraserMm: Float
}
