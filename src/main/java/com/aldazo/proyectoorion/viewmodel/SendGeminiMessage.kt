/*
 * Gets the assistant's reply from Gemini in one of two ways. Without attachments it goes through
 * the cloudModel SDK object; with attachments it builds a generateContent JSON request by hand and
 * posts it over httpClient. Both paths join the system prompt, memory context and user prompt into
 * one text block marked with "Usuario:". Failures come back as "Error: ..." or connection-error
 * strings instead of being thrown, except cancellation, so callers treat the returned string as
 * the message to show.
 */
package com.aldazo.proyectoorion.viewmodel

import com.aldazo.proyectoorion.models.Attachment
import com.aldazo.proyectoorion.models.CloudProvider

import kotlinx.coroutines.CancellationException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Sends a prompt (with optional attachments) to the currently-selected Gemini cloud model. */
internal suspend fun BrainViewModel.sendGeminiMessage(
    attachments: List<Attachment>,
    systemPrompt: String,
    memoryContext: String,
    userPrompt: String
): String {
    return try {
        if (attachments.isEmpty()) {
            val fullPrompt = "$systemPrompt\n\n$memoryContext\n\nUsuario: $userPrompt"
            // A null cloudModel and a response with no text both fall back to
            // uiStrings.connectionError.
            cloudModel?.generateContent(fullPrompt)?.text ?: uiStrings.connectionError
        } else {
            // This return leaves the whole function with the error string, because it is not
            // inside a lambda.
            val geminiApiKey = dataManager?.getApiKey(CloudProvider.GEMINI) ?: return "Error: No API key"
            val selectedModel = getSelectedCloudModel(CloudProvider.GEMINI)
            val partsJson = org.json.JSONArray()

            // Attachments without base64Data are skipped. Each remaining one becomes an
            // inline_data part placed before the text part.
            attachments.forEach { att ->
                if (att.base64Data != null) {
                    partsJson.put(
                        org.json.JSONObject().put("inline_data",
                            org.json.JSONObject()
                                .put("mime_type", att.mimeType)
                                .put("data", att.base64Data)
                        )
                    )
                }
            }
            partsJson.put(org.json.JSONObject().put("text", "$systemPrompt\n\n$memoryContext\n\nUsuario: $userPrompt"))

            val contentObj = org.json.JSONObject()
                .put("role", "user")
                .put("parts", partsJson)

            // Output is capped at 2048 tokens on this path.
            val requestBodyStr = org.json.JSONObject()
                .put("contents", org.json.JSONArray().put(contentObj))
                .put("generationConfig", org.json.JSONObject().put("maxOutputTokens", 2048))
                .toString()

            // The API key is sent as a query parameter, and the model id comes from the current
            // Gemini selection.
            val geminiUrl = "https://generativelanguage.googleapis.com/v1beta/models/${selectedModel.apiModelId}:generateContent?key=$geminiApiKey"
            val geminiReq = Request.Builder()
                .url(geminiUrl)
                .addHeader("Content-Type", "application/json")
                .post(requestBodyStr.toRequestBody("application/json".toMediaType()))
                .build()

            // execute() blocks the calling thread, and this function does not switch dispatchers
            // itself.
            val response = httpClient.newCall(geminiReq).execute()
            // The body is read before the status check so that an error reply can include it, for
            // example "Error: 400 - {...}".
            val responseBody = response.body?.string() ?: return "Error: Empty response"

            if (!response.isSuccessful) return "Error: ${response.code} - $responseBody"

            val jsonResp = org.json.JSONObject(responseBody)
            // Only the first part of the first candidate is read, and any missing level yields
            // connectionError.
            jsonResp.optJSONArray("candidates")
                ?.optJSONObject(0)
                ?.optJSONObject("content")
                ?.optJSONArray("parts")
                ?.optJSONObject(0)
                ?.optString("text", uiStrings.connectionError)
                ?: uiStrings.connectionError
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation still propagates instead of
        // turning into an error string.
        throw e
    } catch (e: Exception) {
        "Error: ${e.message}"
    }
}
