/*
 * Pairs a shape kind label with the outline points that trace it.
 */
package com.brararix.solvboard.model

class RecognizedShape(val kind: String, val outline: List<Pt>)
