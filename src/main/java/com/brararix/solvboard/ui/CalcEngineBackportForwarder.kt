/*
 * Declares an empty class with no members, state or behaviour.
 */
package com.brararix.solvboard.ui

class CalcEngineBackportForwarder
