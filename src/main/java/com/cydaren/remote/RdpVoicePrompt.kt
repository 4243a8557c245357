package com.cydaren.remote

// SKELETON: replaced by the rewrite prompt.
object RdpVoicePrompt {
    fun forLanguage(code: String): String = TODO()
}

object RdpVoicePayload {
    fun create(prompt: String, original: String): org.json.JSONObject = TODO()
}
