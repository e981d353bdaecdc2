/*
 * One point of a stroke or shape, with x and y as fractions of the page width and height.
 */
package com.brararix.solvboard.model

class Pt(val x: Float, val y: Float)
