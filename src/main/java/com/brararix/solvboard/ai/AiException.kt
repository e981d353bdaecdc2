/*
 * Carries a readable message for failed AI requests and refused addresses.
 */
package com.brararix.solvboard.ai

class AiException(msg: String) : Exception(msg)
