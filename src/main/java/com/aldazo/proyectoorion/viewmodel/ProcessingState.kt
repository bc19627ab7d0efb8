package com.aldazo.proyectoorion.viewmodel

// Estados detallados del procesamiento
enum class ProcessingState {
    /**
     * Only IDLE means no generation is in progress; the other three are busy states.
     */
    IDLE,           // Esperando input
    THINKING,       // Generando respuesta
    ANALYZING,      // Analizando imagen
    RESPONDING      // Streaming de texto
}
