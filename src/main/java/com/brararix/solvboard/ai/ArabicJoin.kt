/*
 * Mends Arabic letter joining in recognised text. Recognisers may hand back Arabic presentation
 * forms (the isolated, initial, medial and final glyphs, and the lam-alef ligatures), which a font
 * draws as fixed shapes that never join their neighbours; each is mapped back to its base letters
 * so the text shapes normally again. A zero-width non-joiner between two Arabic letters breaks the
 * word apart and is dropped. Text with no Arabic letter comes back unchanged.
 */
package com.brararix.solvboard.ai

import java.text.Normalizer

object ArabicJoin {

    private fun isArabic(c: Char) = c in '\u0600'..'\u06FF' || isForm(c)

    /** Presentation forms A and B, without the word ligatures at U+FDF0 and up. */
    private fun isForm(c: Char) = c in '\uFB50'..'\uFDCF' || c in '\uFE70'..'\uFEFC'

    fun fix(text: String): String {
        if (text.none { isArabic(it) }) return text
        val out = StringBuilder(text.length)
        for ((i, c) in text.withIndex()) {
            when {
                // NFKC gives the base letters of a form: "ﻻ" becomes "لا".
                // An isolated vowel mark comes back after a space, which is dropped.
                isForm(c) -> out.append(Normalizer.normalize(c.toString(), Normalizer.Form.NFKC).trimStart())
                c == '\u200C' && i > 0 && i + 1 < text.length &&
                    isArabic(text[i - 1]) && isArabic(text[i + 1]) -> Unit
                else -> out.append(c)
            }
        }
        return out.toString()
    }
}
