package com.aldazo.proyectoorion.vivo.legacy

/**
 * LegacyConversationCallback — callbacks de la Carta Viva.
 */
interface LegacyConversationCallback {

    /** Transcripción en tiempo real */
    fun onTranscript(source: String, text: String, isFinal: Boolean)

    /** Respuesta del agente */
    fun onAgentResponse(text: String)

    /** Conectado, conversation_id listo */
    fun onConnected(conversationId: String)

    /** Voz faltante — se necesita clonar la voz */
    fun onNeedsVoiceCloning() {}

    /** Voz clonada */
    fun onVoiceCloned(voiceId: String, voiceName: String) {}

    /** Grabación de voz iniciada */
    fun onVoiceRecordingStarted() {}

    /** Progreso de la grabación de voz */
    fun onVoiceRecordingProgress(seconds: Int, targetSeconds: Int) {}

    /** Estado cambió */
    fun onStateChanged(state: LegacyConversationEngine.ConvoState)

    /** Sesión terminada */
    fun onDisconnected(reason: String)

    /** Error */
    fun onError(error: String)
}
