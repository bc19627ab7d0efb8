/*
 * Requests a signed conversation URL for the given agent on the IO dispatcher and returns
 * signed_url, or null. HTTP errors and exceptions set lastError.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun LegacyConversationEngine.getSignedUrl(agentId: String): String? = withContext(Dispatchers.IO) {
    try {
        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/conversation/get-signed-url?agent_id=$agentId")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .get()
            .build()

        val response = httpClient.newCall(request).execute()
        val body = response.body?.string()

        if (response.isSuccessful && body != null) {
            // A successful response without signed_url returns null here without setting
            // lastError.
            JSONObject(body).optString("signed_url", null)
        } else {
            Log.e("LegacyConvo", "Error obteniendo signed URL: ${response.code} - $body")
            lastError = "Error obteniendo URL: ${response.code}"
            null
        }
    } catch (e: Exception) {
        Log.e("LegacyConvo", "Error obteniendo signed URL", e)
        lastError = "Error de conexión: ${e.message}"
        null
    }
}
