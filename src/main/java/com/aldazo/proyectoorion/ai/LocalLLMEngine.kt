package com.aldazo.proyectoorion.ai

import de.kherud.llama.InferenceParameters
import de.kherud.llama.LlamaIterator
import de.kherud.llama.LlamaModel
import de.kherud.llama.ModelParameters

/**
 * Motor local: llama.cpp (de.kherud:llama) sobre un archivo GGUF del dispositivo.
 * Un modelo cargado a la vez; cada generación se transmite pieza a pieza a un [LLMCallback].
 */
class LocalLLMEngine {
    /**
     * Only one model is held. Loading another path replaces it, but only once the new one has
     * loaded.
     */
    private var model: LlamaModel? = null

    /** Ruta del GGUF cargado, o null si no hay ninguno. */
    var loadedPath: String? = null
        private set

    @Volatile private var stopRequested = false

    /** Carga el GGUF (bloquea); si ya está cargado no hace nada. Devuelve false si llama.cpp no pudo cargarlo. */
    fun loadModel(path: String): Boolean {
        // Asking again for the loaded path is a no-op that reports success.
        if (path == loadedPath) return true
        val loaded = try {
            // The thread count is clamped to 1..4. With 8 cores it uses 4; with 2 cores, 2.
            LlamaModel(
                ModelParameters().setModel(path).setCtxSize(CONTEXT_SIZE)
                    .setThreads(Runtime.getRuntime().availableProcessors().coerceIn(1, 4)).disableLog()
            )
        } catch (e: RuntimeException) {
            // On failure the previous model stays loaded, and loadedPath is unchanged.
            return false
        }
        // The old model is closed only after the new one has loaded, so both are in memory for a
        // moment.
        model?.close()
        model = loaded
        loadedPath = path
        return true
    }

    /**
     * Genera hasta [maxTokens] tokens para [prompt] (bloquea). Cada pieza va a onToken; al final,
     * onComplete, o onError si llama.cpp falla. [stopGeneration] la corta en la pieza siguiente.
     */
    fun generate(prompt: String, maxTokens: Int, callback: LLMCallback) {
        val llama = model ?: return callback.onError("no model loaded")
        // Cleared at the start of every run, so a stop left over from the last run does not cut
        // this one. A stop requested before this line is lost.
        stopRequested = false
        try {
            val iterator: LlamaIterator = llama.generate(InferenceParameters(prompt).setNPredict(maxTokens).setTemperature(0.7f)).iterator()
            while (iterator.hasNext()) {
                // cancel() corre en el hilo que genera: salir del bucle sin él deja a llama.cpp generando
                if (stopRequested) {
                    iterator.cancel()
                    break
                }
                // El flujo termina con una pieza vacía
                val piece = iterator.next().text
                if (piece.isNotEmpty()) callback.onToken(piece)
            }
            // onComplete is also called after a stop, so a callback cannot tell a cancelled answer
            // from a finished one.
            callback.onComplete()
        } catch (e: RuntimeException) {
            callback.onError(e.message ?: e.toString())
        }
    }

    fun stopGeneration() {
        stopRequested = true
    }

    companion object {
        /**
         * The context window in tokens. Prompt and answer must fit together: a 1600-token prompt
         * leaves at most 448 tokens, fewer than MAX_TOKENS.
         */
        const val CONTEXT_SIZE = 2048
        /** Longitud de una respuesta sin operaciones de memoria. */
        const val MAX_TOKENS = 512
    }
}
