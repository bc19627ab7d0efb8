package com.aldazo.proyectoorion.vivo.legacy

/**
 * LegacyCallback — Callbacks para progreso del proceso de Legado Digital Vivo.
 * Cada método tiene cuerpo vacío por defecto: quien escucha sobrescribe sólo los que usa.
 */
interface LegacyCallback {

    /** Procesamiento iniciado */
    fun onProcessingStarted(message: String) {}

    /** Voz clonada exitosamente */
    fun onVoiceCloned(voiceId: String, voiceName: String) {}

    /** Legado creado */
    fun onLegacyCreated(legacy: LegacyEngine.LegacyProfile) {}

    /** Error en el proceso */
    fun onError(error: String?) {}

    /** Legado personal iniciado */
    fun onPersonalLegacyStarted(userName: String) {}

    /** Cuestionario de memorial iniciado */
    fun onMemorialQuestionnaireStarted() {}

    /** Grabación iniciada */
    fun onRecordingStarted() {}

    /**
     * Progreso de grabación.
     * @param seconds       Segundos ya grabados
     * @param targetSeconds Meta total
     */
    fun onRecordingProgress(seconds: Int, targetSeconds: Int) {}

    /** Grabación detenida */
    fun onRecordingStopped(totalSeconds: Int) {}

    /** Lista de legados cargada */
    fun onLegaciesLoaded(legacies: List<LegacyEngine.LegacyProfile>) {}

    /** Legado eliminado exitosamente */
    fun onLegacyDeleted(legacyId: String) {}

    /** Legado restaurado exitosamente */
    fun onLegacyRestored(legacy: LegacyEngine.LegacyProfile) {}
}
