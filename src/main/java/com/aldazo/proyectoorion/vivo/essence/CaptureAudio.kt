/*
 * Streams microphone audio to the conversation WebSocket as JSON messages holding Base64 chunks,
 * for as long as the recording flag stays set.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.util.Base64
import android.util.Log

import org.json.JSONObject

internal suspend fun EssenceConversationEngine.captureAudio(chunkSize: Int) {
    val buffer = ByteArray(chunkSize)
    var chunksEnviados = 0
    var lastSendTime = System.currentTimeMillis()
    val minIntervalMs = 80L

    while (isRecording.get()) {
        val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
        if (bytesRead > 0) {
            val now = System.currentTimeMillis()
            val ws = webSocket
            // Chunks read while the agent is speaking, or within 80 ms of the last send, are
            // discarded rather than queued.
            if (ws != null && !isSpeaking.get() && (now - lastSendTime >= minIntervalMs)) {
                try {
                    val audioEvent = JSONObject().apply {
                        // copyOf trims a short read so leftover bytes from an earlier, fuller read
                        // are not sent.
                        put("user_audio_chunk", Base64.encodeToString(buffer.copyOf(bytesRead), Base64.NO_WRAP))
                    }
                    ws.send(audioEvent.toString())
                    chunksEnviados++
                    lastSendTime = now
                    if (chunksEnviados % 20 == 0) Log.d("EssenceConvo", "Audio enviado: $chunksEnviados chunks (~${chunksEnviados * 100}ms)")
                } catch (e: Exception) {
                    Log.e("EssenceConvo", "Error enviando audio: ${e.message}")
                    // Any send failure ends the capture loop entirely.
                    break
                }
            }
        }
    }
}
