/*
 * Requests spoken audio for text in a given voice through the ElevenLabs text-to-speech endpoint,
 * using fixed model and voice settings. The result is the raw MPEG bytes. Any failure, whether an
 * HTTP error code or an exception, is logged and returned as null.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.util.Log

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal suspend fun VoiceEssenceEngine.requestSpeechAudio(voiceId: String, text: String): ByteArray? {
    return try {
        val json = JSONObject().apply {
            put("text", text)
            put("model_id", "eleven_multilingual_v2")

            put("voice_settings", JSONObject().apply {
                put("stability", 0.5)
                put("similarity_boost", 0.8)
                put("style", 0.5)
                put("use_speaker_boost", true)
            })
        }

        // The JSON is sent as an application/json body.
        val requestBody = json.toString().toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/text-to-speech/$voiceId")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .addHeader("Accept", "audio/mpeg")
            .post(requestBody)
            .build()

        // This call blocks the current thread until the server responds.
        val response = httpClient.newCall(request).execute()

        if (response.isSuccessful) {
            response.body?.bytes()
        } else {
            Log.e("VoiceEssence", "Error TTS: ${response.code}")
            // The failed response is closed so its connection is released.
            response.close()
            null
        }
    } catch (e: Exception) {
        // Exceptions such as network errors are swallowed here, so callers see them only as null.
        Log.e("VoiceEssence", "Error sintetizando voz", e)
        null
    }
}
