package com.cydaren.remote

import org.json.JSONArray
import org.json.JSONObject

/**
 * The body of the Zhipu chat-completions request for the AI rewrite: the system prompt, the
 * transcript as the user message, and no streaming, so the answer arrives as one JSON object
 * whose first choice RdpVoiceInput.polish reads.
 */
object RdpVoicePayload {

    fun create(prompt: String, original: String): JSONObject = JSONObject()
        .put("model", "glm-4-flash")
        .put(
            "messages",
            JSONArray()
                .put(JSONObject().put("role", "system").put("content", prompt))
                .put(JSONObject().put("role", "user").put("content", original)),
        )
        .put("stream", false)
}
