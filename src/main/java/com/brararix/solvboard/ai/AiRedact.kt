/*
 * Keeps the user's AI key out of error texts shown to the user. Every copy of the key is masked,
 * and so is anything that looks like a key: an "sk-" style secret (also the
 * partly starred echo some services send back) or a Google "AIza" key. An empty key means the
 * endpoint needs none, and the text is returned whole.
 */
package com.brararix.solvboard.ai

object AiRedact {

    private const val MASK = "•••"

    private val secret = Regex(
        "\\b(?:sk|pk|rk)-[\\w\\-*.]{8,}" +
        "|\\bAIza[\\w\\-]{20,}"
    )

    fun clean(text: String, key: String): String {
        if (key.isEmpty()) return text
        var t = text.replace(key, MASK)
        val trimmed = key.trim()
        if (trimmed.isNotEmpty() && trimmed != key) t = t.replace(trimmed, MASK)
        return secret.replace(t, MASK)
    }
}
