package com.aldazo.proyectoorion.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the cloud chat models: OpenAI-style `…/v1/chat/completions` (OpenAI, DeepSeek, Kimi,
 * Qwen's compatible mode), Anthropic `/v1/messages` and Gemini `/v1beta/models/{model}:generateContent`.
 * No model here: each reply is the last user text of the request sent back (for a Gemini prompt
 * that carries the app's system text, what follows its last "Usuario: "), so tags the user types
 * travel back through the app's own parsing. A request without a key is refused as the services do.
 */
object ChatRoutes {
    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun error(code: Int, message: String) = json(code, JSONObject().put("error", JSONObject().put("message", message)))

    /** The text of a message content: a string, or the text parts of a parts array. */
    private fun textOf(content: Any?): String = when (content) {
        is JSONArray -> (0 until content.length()).mapNotNull { content.optJSONObject(it)?.optString("text")?.takeIf { t -> t.isNotEmpty() } }.joinToString("\n")
        else -> content?.toString() ?: ""
    }

    private fun lastUserText(messages: JSONArray, role: String = "user"): String =
        (messages.length() - 1 downTo 0).map { messages.getJSONObject(it) }.firstOrNull { it.optString("role") == role }
            ?.let { textOf(it.opt("content") ?: it.opt("parts")) } ?: ""

    val openAiStyle = StubServer.Route { request: RecordedRequest ->
        if (request.method != "POST" || request.requestUrl?.encodedPath?.endsWith("/v1/chat/completions") != true) return@Route null
        if (request.getHeader("Authorization")?.removePrefix("Bearer")?.trim().isNullOrEmpty())
            return@Route error(401, "Incorrect API key provided")
        val body = JSONObject(request.body.peek().readUtf8())
        val reply = lastUserText(body.getJSONArray("messages"))
        // The reply has no "created" or "usage" fields, which real OpenAI chat completions always
        // include.
        json(200, JSONObject()
            .put("id", VoiceRoutes.id("chatcmpl-", reply, body.optString("model")))
            .put("object", "chat.completion").put("model", body.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("finish_reason", "stop")
                .put("message", JSONObject().put("role", "assistant").put("content", reply)))))
    }

    val anthropic = StubServer.Route { request: RecordedRequest ->
        if (request.method != "POST" || request.requestUrl?.encodedPath != "/v1/messages") return@Route null
        // Only the key is checked. The real Messages API also refuses a request without an
        // anthropic-version header.
        if (request.getHeader("x-api-key").isNullOrBlank())
            return@Route json(401, JSONObject().put("type", "error").put("error", JSONObject().put("type", "authentication_error").put("message", "invalid x-api-key")))
        val body = JSONObject(request.body.peek().readUtf8())
        val reply = lastUserText(body.getJSONArray("messages"))
        json(200, JSONObject()
            .put("id", VoiceRoutes.id("msg_", reply, body.optString("model")))
            .put("type", "message").put("role", "assistant").put("model", body.optString("model")).put("stop_reason", "end_turn")
            .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", reply))))
    }

    val gemini = StubServer.Route { request: RecordedRequest ->
        val url = request.requestUrl ?: return@Route null
        if (request.method != "POST" || !url.encodedPath.startsWith("/v1beta/models/") || !url.encodedPath.endsWith(":generateContent")) return@Route null
        if ((url.queryParameter("key") ?: request.getHeader("x-goog-api-key")).isNullOrBlank())
            return@Route error(400, "API key not valid. Please pass a valid API key.")
        val prompt = lastUserText(JSONObject(request.body.peek().readUtf8()).getJSONArray("contents"))
        json(200, JSONObject().put("candidates", JSONArray().put(JSONObject().put("finishReason", "STOP")
            .put("content", JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", prompt.substringAfterLast("Usuario: "))))))))
    }
}
