package com.aldazo.proyectoorion.viewmodel

internal class SendMessageMemoryUpdate(
    private val model: BrainViewModel,
    private val prompt: String,
    private val result: BrainViewModel.ApiResponseWithImages
) {
    /**
     * Both steps swallow exceptions, so run never throws; thoughts are processed only after the
     * memory update succeeds.
     */
    suspend fun run() {
        // Si falla la actualización de memoria no se procesan los pensamientos
        try {
            model.processMemoryUpdate(prompt, result.text)
                } catch (_: Exception) {
                    return
                }

        try {
            // A failure here is ignored and leaves the memory update in place.
            model.processSaturnoThoughts(result.text)
        } catch (_: Exception) {
        }
    }
}
