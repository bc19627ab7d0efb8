// Stand-in for Google's Generative AI SDK for Android (com.google.ai.client:generativeai), which no
// registry here serves. Only what the app calls: GenerativeModel(modelName, apiKey) and
// generateContent(prompt).text, doing the real REST call to Gemini's generateContent endpoint through
// the app's API host setting (ApiHost), as the SDK does.
package com.google.ai.client.generativeai

import com.aldazo.proyectoorion.data.ApiHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class GenerateContentResponse(val text: String?)

class GenerativeModel(val modelName: String, val apiKey: String) {
    private val client = ApiHost.client()

    suspend fun generateContent(prompt: String): GenerateContentResponse = withContext(Dispatchers.IO) {
        val body = JSONObject().put("contents", JSONArray().put(
            JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", prompt)))
        )).toString()
        val request = Request.Builder()
            .url("https://generativelanguage.googleapis.com/v1beta/models/$modelName:generateContent")
            .addHeader("x-goog-api-key", apiKey)
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string() ?: ""
            // Any non-2xx reply throws a plain IOException here, while the SDK throws its own
            // GoogleGenerativeAIException subclasses.
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $text")
            val parts = JSONObject(text).optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts")
            // The SDK's text joins the text parts of the first candidate; null when there are none.
            GenerateContentResponse(parts?.let { p ->
                (0 until p.length()).mapNotNull { p.optJSONObject(it)?.optString("text")?.takeIf { t -> t.isNotEmpty() } }
                    .takeIf { it.isNotEmpty() }?.joinToString("")
            })
        }
    }
}
