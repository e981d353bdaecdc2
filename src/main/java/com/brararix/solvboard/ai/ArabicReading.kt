/*
 * One reading of a handwritten line: the best text, its confidence from 0 to 1, and the other
 * candidate texts, best first.
 */
package com.brararix.solvboard.ai

class ArabicReading(val text: String, val confidence: Double, val alternatives: List<String>)
