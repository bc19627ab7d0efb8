/*
 * Checks whether an agent exists by requesting it from the ElevenLabs API; any non-2xx status or
 * exception gives false.
 */
package com.aldazo.proyectoorion.vivo.essence

import okhttp3.Request

internal suspend fun EssenceConversationEngine.verifyAgent(agentId: String): Boolean =
    try {
        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/agents/$agentId")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .get()
            .build()
        // use closes the response after its status is read.
        httpClient.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Exception) {
        false
    }
