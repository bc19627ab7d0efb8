/*
 * Sends a prepared voice-clone request and either throws an Exception with a Spanish, user-facing
 * message or records the new voice. A 401 response is refined by reading detail.message from the
 * JSON body, and 403, 429 and other codes map to fixed texts. On success it reads voice_id, builds
 * an EssenceProfile with an empty LinguisticProfile, persists it, notifies the callback and then
 * deletes the recording.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.util.Log

import java.io.File

import okhttp3.Request

import org.json.JSONObject

internal suspend fun VoiceEssenceEngine.handleCloneResponse(
    request: Request,
    file: File,
    voiceName: String,
    userName: String
) {
    // execute() blocks until the response arrives, and any network exception propagates to the
    // caller.
    val response = httpClient.newCall(request).execute()
    // The body is read once into a string because it is used both in error texts and for JSON
    // parsing.
    val body = response.body?.string()

    if (!response.isSuccessful) {
        val errorMessage = when (response.code) {
            401 -> {
                // Try to extract human-readable detail from the JSON body
                val detail = try {
                    val json = JSONObject(body ?: "{}")
                    val detailObj = json.optJSONObject("detail")
                    // If detail is missing or not an object, this yields an empty string and the
                    // generic message below is chosen.
                    detailObj?.optString("message", "") ?: ""
                } catch (_: Exception) { body ?: "" }

                when {
                    // The true argument makes each keyword match case-insensitively.
                    detail.contains("write", true) || detail.contains("permission", true) ->
                        "Tu API Key no tiene permisos de escritura.\n\n" +
                        "Ve a elevenlabs.io → Profile → API Keys y crea una nueva key con permisos completos."
                    detail.contains("subscription", true) || detail.contains("plan", true) ->
                        "Tu plan de ElevenLabs no incluye clonación de voz.\n\n" +
                        "Necesitas plan Starter (\$5/mes) o superior."
                    else ->
                        "API Key inválida o sin permisos.\n\nVerifica tu key en elevenlabs.io"
                }
            }
            403 -> "Acceso denegado. La clonación de voz requiere plan de pago (mínimo Starter \$5/mes)"
            429 -> "Límite de uso alcanzado. Espera un momento o mejora tu plan."
            else -> "Error ElevenLabs: ${response.code}\n$body"
        }
        throw Exception(errorMessage)
    }

    // A null body becomes an empty object, so voiceId is blank and the next check throws.
    val json = JSONObject(body ?: "{}")
    val voiceId = json.optString("voice_id", "")

    if (voiceId.isBlank()) {
        throw Exception("No se recibió voice_id de ElevenLabs")
    }

    Log.d("VoiceEssence", "✓ Voz clonada exitosamente: $voiceId")

    // Crear perfil
    val durationSec = file.length() / (VoiceEssenceEngine.SAMPLE_RATE * 2)

    // The duration passed last was taken from file.length() divided by SAMPLE_RATE * 2 with
    // integer division, so partial seconds are dropped.
    essenceProfile = VoiceEssenceEngine.EssenceProfile(
        voiceId,
        voiceName,
        userName,
        VoiceEssenceEngine.LinguisticProfile(emptyList(), emptyList(), emptyList(), "natural", "natural", "natural", emptyMap()),
        emptyList(),
        System.currentTimeMillis(),
        durationSec.toInt()
    )

    saveProfile()
    callback.onVoiceCloned(voiceId, voiceName)

    // Deletion comes after the profile is saved and the callback fires, and after the file length
    // was read.
    file.delete()
    currentRecording = null
}
