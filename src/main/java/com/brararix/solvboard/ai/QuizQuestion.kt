/*
 * One quiz question, where answer is a zero-based index into options.
 */
package com.brararix.solvboard.ai

class QuizQuestion(val q: String, val options: List<String>, val answer: Int)
