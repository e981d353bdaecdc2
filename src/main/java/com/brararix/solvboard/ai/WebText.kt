/*
 * Turns noisy OCR text into contact values. tidy rejoins spaced-out emails and web addresses,
 * phone maps letter-like glyphs to digits, and number strips spacing from digit runs. prefer tries
 * these across a candidate list in the order email, phone, number, and pick falls back to the
 * first candidate tidied, or to an empty string. The object holds no mutable state, only regexes
 * and a lookup map.
 */
package com.brararix.solvboard.ai

/**
 * Cleans the OCR's habit of adding spaces around the symbols web text
 * depends on: `me @ mail.com`, `www. example . com`, `mail . com/me`.
 * Text containing Arabic letters is never touched.
 */
object WebText {

    private val email = Regex("""^[\w.+\-]+@[\w\-]+(\.[\w\-]+)+$""")
    private val web = Regex(
        """^(https?://)?(www\.)?[\w\-]+(\.[\w\-]+)+(/\S*)?$""",
        RegexOption.IGNORE_CASE
    )
    private val webHint = Regex(
        """\bwww\s*\.|https?\s*:\s*/\s*/|\.\s*(com|org|net|edu|gov|eg|sa|ae|fr|uk|io)\b""",
        RegexOption.IGNORE_CASE
    )

    /** OCR letters that are usually a digit in contact fields. */
    private val digitLike = mapOf(
        'O' to '0', 'o' to '0', 'D' to '0', 'Q' to '0',
        'l' to '1', 'I' to '1', 'i' to '1', '|' to '1', '!' to '1',
        'Z' to '2', 'z' to '2',
        'S' to '5', 's' to '5',
        'B' to '8', 'b' to '6',
        'G' to '6', 'g' to '9', 'q' to '9',
        'T' to '7',
    )

    fun isEmail(s: String) = email.matches(s.trim())

    /**
     * Closes OCR spacing around `@ . / : _ -`, but only when the chunk
     * already looks like an address or hostname – Arabic text is left alone.
     * Returns the tidied string when it validates, otherwise the input.
     */
    fun tidy(text: String): String {
        val t = text.trim()
        // A blank input, or any character in the Arabic block U+0600..U+06FF, returns the original
        // untrimmed text.
        if (t.isEmpty() || t.any { it in '\u0600'..'\u06FF' }) return text
        val looksEmail = '@' in t
        val looksWeb = webHint.containsMatchIn(t)
        if (!looksEmail && !looksWeb) return text

        val joined = t.replace(Regex("""\s*([@./:_\-])\s*"""), "$1")
            .replace(Regex("""\s+"""), "")
        // The email check comes first. When neither check validates the joined form, the untrimmed
        // input is returned unchanged.
        return when {
            looksEmail && isEmail(joined) -> joined.lowercase()
            looksWeb && web.matches(joined) -> joined.lowercase()
            else -> text
        }
    }

    /**
     * Reads a phone number out of noisy OCR text: spacing and common
     * separators are collapsed, and letter-like glyphs (`O l I S B`…)
     * become the digits they usually stand for. Returns the normalised
     * number, or null when the text has no plausible phone in it.
     */
    fun phone(text: String): String? {
        val compact = text.trim()
            .filterNot { it.isWhitespace() || it in "-()." }
        // The length bound applies to the compacted text before any glyphs are mapped.
        if (compact.length !in 7..16) return null

        // Need genuinely digit-like content – plain words are not phones.
        val digitish = compact.count { it in '0'..'9' }
        // Example: "O1234567" has 7 digits out of 8 characters, and 7 ≥ 4.8, so it passes; the 'O'
        // later becomes '0'.
        if (digitish < compact.length * 0.6) return null

        val out = buildString {
            for ((i, c) in compact.withIndex()) {
                when {
                    c in '0'..'9' -> append(c)
                    c == '+' && i == 0 -> append(c)
                    else -> append(digitLike[c] ?: return null)
                }
            }
        }
        val digits = out.count { it in '0'..'9' }
        // Only digits are counted, so a leading '+' lets a 16-character string with 15 digits
        // through.
        return out.takeIf { digits in 7..15 }
    }

    /**
     * Picks the first candidate that validates as a contact value, in
     * priority order: email, then phone number, then a plain number.
     * The result is cleaned up and null only when nothing reads as email,
     * phone or a number.
     */
    fun prefer(candidates: List<String>): String? {
        for (c in candidates) {
            val t = tidy(c)
            if (isEmail(t)) return t
        }
        for (c in candidates) {
            // phone receives the raw candidate, not the tidied one.
            phone(c)?.let { return it }
        }
        return number(candidates)
    }

    /**
     * A plain number written with OCR spacing between the digits
     * (`0 2 1 2` → `0212`). Only tried when the first candidate is at
     * least half digits – free text is left untouched.
     */
    private fun number(candidates: List<String>): String? {
        // Only the first candidate is checked for digit share, but the result can come from any
        // later candidate.
        val raw = candidates.firstOrNull()?.filterNot { it.isWhitespace() } ?: return null
        if (raw.length < 2) return null
        val digitish = raw.count { it in '0'..'9' }
        if (digitish < raw.length * 0.5) return null
        // Example: ["0 2 1 2"] yields "0212"; a candidate with any non-digit is skipped.
        return candidates.map { it.filterNot { ch -> ch.isWhitespace() } }
            .firstOrNull { it.length >= 2 && it.all { ch -> ch in '0'..'9' } }
    }

    /**
     * The value to write for a contact field: [prefer] when a candidate
     * reads as a value, otherwise the first candidate (tidied), or an
     * empty string when there are no candidates.
     */
    fun pick(candidates: List<String>): String =
        prefer(candidates) ?: candidates.firstOrNull()?.let { tidy(it) } ?: ""
}
