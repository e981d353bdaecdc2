/*
 * Holds one task text with an optional owner, due value and page.
 */
package com.brararix.solvboard.ai

class ActionItem(val task: String, val owner: String?, val due: String?, val page: String?)
