/*
 * Creates a conversational agent on the ElevenLabs API for the engine's legacy with the given
 * voice, and returns the new agent id or null. It builds a JSON config from buildLegacyPrompt,
 * buildFirstMessage and languageForAgent, then posts it with the API key. On success it stores the
 * id, voice and config version through saveAgentId. On any failure it sets lastError and returns
 * null, so a caller that gets null should read lastError.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because the OkHttp execute call below blocks the thread.
 */
internal suspend fun LegacyConversationEngine.createAgent(voiceId: String): String? = withContext(Dispatchers.IO) {
    try {
        Log.d(
            "LegacyConvo",
            "Creando agente con voz: $voiceId (clonada: ${voiceId != LegacyConversationEngine.DEFAULT_VOICE_ID})"
        )

        val agentConfig = JSONObject().apply {
            // Spaces in the legacy name become underscores, and the suffix is the clock modulo
            // 10000 (0–9999); for example, 1700000012345 % 10000 = 2345.
            put("name", "Orion_Legacy_${legacy.name.replace(" ", "_")}_${System.currentTimeMillis() % 10000}")

            // Configuración básica del agente
            val promptConfig = JSONObject().apply {
                put("prompt", buildLegacyPrompt())
            }

            put("conversation_config", JSONObject().apply {
                put("agent", JSONObject().apply {
                    put("prompt", promptConfig)
                    put("first_message", buildFirstMessage())
                    put("language", languageForAgent)
                })
                put("tts", JSONObject().apply {
                    put("voice_id", voiceId) // Voz clonada o por defecto
                    put("model_id", "eleven_turbo_v2_5")
                })
            })
        }

        Log.d("LegacyConvo", "Creando agente con config: ${agentConfig.toString().take(500)}...")

        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/agents/create")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .addHeader("Content-Type", "application/json")
            .post(agentConfig.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val response = httpClient.newCall(request).execute()
        val body = response.body?.string()

        Log.d("LegacyConvo", "Respuesta crear agente: ${response.code} - $body")

        if (response.isSuccessful && body != null) {
            val json = JSONObject(body)
            val newAgentId = json.optString("agent_id", "")
            // A successful response with a missing or blank agent_id is not stored and falls
            // through to the error path below.
            if (newAgentId.isNotBlank()) {
                saveAgentId(newAgentId, voiceId, LegacyConversationEngine.AGENT_CONFIG_VERSION)
                Log.d("LegacyConvo", "✓ Agente creado para legado: $newAgentId con voz $voiceId")
                return@withContext newAgentId
            }
        }

        // Parsear error de ElevenLabs (también si la respuesta no trae agent_id)
        val errorMsg = try {
            // The message is taken from detail.message first, then from detail as text, then from
            // message, and finally "Error <code>". A body that is not JSON is used raw.
            val errorJson = JSONObject(body ?: "{}")
            errorJson.optJSONObject("detail")?.optString("message")?.takeIf { it.isNotEmpty() }
                ?: errorJson.optString("detail").takeIf { it.isNotEmpty() }
                ?: errorJson.optString("message").takeIf { it.isNotEmpty() }
                ?: "Error ${response.code}"
        } catch (e: Exception) {
            body ?: "Error ${response.code}"
        }

        Log.e("LegacyConvo", "Error creando agente: $errorMsg")
        // The status code picks the user-facing text: 401 and 403 get fixed texts, and 422 and any
        // other code wrap the parsed message.
        lastError = when (response.code) {
            401 -> "API Key inválida o sin permisos de Conversational AI"
            403 -> "Tu plan no incluye Conversational AI"
            422 -> "Error de configuración: $errorMsg"
            else -> "Error ElevenLabs: $errorMsg"
        }
        null
    } catch (e: Exception) {
        Log.e("LegacyConvo", "Error creando agente", e)
        lastError = "Error de conexión: ${e.message}"
        null
    }
}
