/*
 * Fetches a signed WebSocket URL for an agent from the ElevenLabs API, returning null and setting
 * lastError when the request fails.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.util.Log

import okhttp3.Request

import org.json.JSONObject

internal suspend fun EssenceConversationEngine.getSignedUrl(agentId: String): String? =
    try {
        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/conversation/get-signed-url?agent_id=$agentId")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .get()
            .build()
        // execute() blocks the calling thread until the response arrives.
        val response = httpClient.newCall(request).execute()
        val body = response.body?.string()
        if (response.isSuccessful && body != null) {
            // A missing signed_url field also yields null, but in that case lastError is left
            // unchanged.
            JSONObject(body).optString("signed_url", null)
        } else {
            Log.e("EssenceConvo", "Error obteniendo signed URL: ${response.code} - $body")
            lastError = "Error obteniendo URL: ${response.code}"
            null
        }
    } catch (e: Exception) {
        Log.e("EssenceConvo", "Error obteniendo signed URL", e)
        lastError = "Error de conexión: ${e.message}"
        null
    }
