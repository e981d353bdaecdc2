package com.brararix.solvboard.ai

/** One provider. */
class AiPreset(
    val id: String,
    val name: String,
    val protocol: String,          // "anthropic", otherwise OpenAI-style chat completions
    val endpoint: String,
    val model: String,
    val local: Boolean,
    val needsKey: Boolean,
    val note: String = "",
)
