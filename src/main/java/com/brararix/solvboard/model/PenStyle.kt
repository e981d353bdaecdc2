/*
 * Holds a mutable color and stroke width, compared by value as a data class.
 */
package com.brararix.solvboard.model

data class PenStyle(var color: Int, var width: Float)
