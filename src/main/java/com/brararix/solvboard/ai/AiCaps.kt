/*
 * Guesses from a preset id and a model name whether screenshots can be sent with a prompt, or only
 * text.
 */
package com.brararix.solvboard.ai

object AiCaps {
    /** Best-effort guess: send screenshots, or just text. */
    fun likelyVision(presetId: String, model: String): Boolean {
        // Lowercasing makes the name match ignore case, so "Claude-3" matches "claude".
        val n = model.lowercase()
        // The preset ids decide first, before the model name is looked at.
        if (presetId == "deepseek") return false
        if (presetId == "anthropic") return true
        return listOf(
            "", "vision", "llava", "", "", "", "", "",
            "claude", "gemini", "pixtral", "grok-4", "grok-2-vision",
            "qwen-vl", "qwen2.5-vl", "qwen3-vl", "minicpm-v", "moondream",
            "gemma3", "llama-4", "llama4",
        ).any { it in n }
    }
}
