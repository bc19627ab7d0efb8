package com.aldazo.proyectoorion.vivo.essence

import android.util.Log

import java.io.FileOutputStream

/**
 * The loop stops when recording is cleared or at 10,584,000 bytes (120 s of 16-bit mono at 44100
 * Hz).
 */
internal fun VoiceEssenceEngine.recordAudioToFile(bufferSize: Int) {
    val fos = FileOutputStream(currentRecording!!)
    val buffer = ByteArray(bufferSize)
    var totalBytesRead = 0L

    try {
        // Escribir header WAV placeholder
        writeWavHeader(fos, 0)

        // 44100 Hz, 120 s, 16-bit = 2 bytes
        while (isRecording.get() && totalBytesRead < (VoiceEssenceEngine.SAMPLE_RATE * 120 * 2)) {

            // A missing recorder reads as zero bytes, so the loop keeps spinning until isRecording
            // turns false.
            val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0

            if (bytesRead > 0) {
                fos.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead

                // Actualizar progreso
                val progress = (totalBytesRead.toFloat() / (VoiceEssenceEngine.SAMPLE_RATE * 120 * 2)).coerceIn(0f, 1f)
                _recordingProgress.value = progress
                // Elapsed whole seconds, e.g. 441000 bytes gives 5 of 120.
                callback.onRecordingProgress(
                    (totalBytesRead / (VoiceEssenceEngine.SAMPLE_RATE * 2)).toInt(),
                    120
                )
            }
        }
    } finally {
        // The stream is closed before the header is rewritten so the file holds all the audio, also
        // when a write fails.
        fos.close()

        // Corregir header WAV con tamaño correcto
        updateWavHeader(currentRecording!!, totalBytesRead.toInt())
    }

    Log.d("VoiceEssence", "Grabación completada: ${totalBytesRead / (VoiceEssenceEngine.SAMPLE_RATE * 2)} segundos")
}
