/*
 * Streams microphone audio while isRecording is set. Each read from audioRecord is sent over the
 * current websocket as a base64 user_audio_chunk JSON message. Sending pauses while isSpeaking is
 * true, and a failed send ends the loop.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.util.Base64
import android.util.Log
import org.json.JSONObject

internal suspend fun LegacyConversationEngine.startAudioCapture(chunkSize: Int) {
    val buffer = ByteArray(chunkSize)
    var sentChunks = 0
    var lastSendTime = System.currentTimeMillis()

    while (isRecording.get()) {
        // With no audioRecord this reads 0 bytes, and the loop keeps polling until isRecording
        // clears.
        val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
        if (bytesRead > 0) {
            val currentTime = System.currentTimeMillis()

            // No se envía audio mientras el agente está hablando
            val ws = webSocket
            if (ws != null && !isSpeaking.get()) {
                // Solo verificamos que haya pasado al menos 80ms desde el último envío
                if (currentTime - lastSendTime < 80) {
                    // Reads that arrive less than 80 ms after the last send are dropped, not
                    // queued.
                    continue
                }
                try {
                    val message = JSONObject().apply {
                        // copyOf(bytesRead) sends only the bytes just read, not any leftover tail
                        // of the buffer.
                        put("user_audio_chunk", Base64.encodeToString(buffer.copyOf(bytesRead), Base64.NO_WRAP))
                    }
                    ws.send(message.toString())
                    sentChunks++
                    lastSendTime = currentTime
                    if (sentChunks % 20 == 0) {
                        // Logs every 20 chunks, assuming about 100 ms each; for example, 20 chunks
                        // are reported as ~2000ms.
                        Log.d("LegacyConvo", "Audio enviado: $sentChunks chunks (~${sentChunks * 100}ms)")
                    }
                } catch (e: Exception) {
                    Log.e("LegacyConvo", "Error enviando audio: ${e.message}")
                    break
                }
            }
        }
    }
}
