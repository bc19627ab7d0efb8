package com.aldazo.proyectoorion.vivo

/**
 * Traducciones para el modo VIVO.
 */
data class VivoStrings(
    // Modo VIVO general
    val modeTitle: String,
    val modeDesc: String,
    val modeWarning: String,

    // Estados
    val statesDormant: String,
    val statesListening: String,
    val statesThinking: String,
    val statesSpeaking: String,
    val statesObserving: String,

    // Instrucciones
    val tapToWake: String,
    val longPressToSleep: String,

    // Configuracion
    val requiresOpenAI: String,
    val permissionsNeeded: String,
    val connectionLost: String,
    val reconnecting: String,

    // Indicadores
    val audioIndicator: String,
    val visionIndicator: String,
    val connectionIndicator: String,

    // Transcripcion
    val transcriptYou: String,
    val transcriptOrion: String,

    // Badges
    val experimentalBadge: String,

    // Configuration
    val apiKeyRequired: String,
    val setupOpenAI: String,

    // Status messages
    val statusInitializing: String,
    val statusConnecting: String,
    val statusConnectingOpenAI: String,
    val statusReadyToListen: String,
    val statusConnected: String,
    val statusDisconnected: String,
    val tapButtonToSpeak: String,
    val statesReady: String,

    // Error messages
    val microphoneNeeded: String,
    val invalidJsonFormat: String,
    val errorReadingFile: String,

    // Buttons
    val cancel: String,
    val holdToStop: String,

    // Memory data
    val memoryDataCount: String,

    // Model descriptions
    val modelRealtimeDesc: String,
    val modelRealtimeMiniDesc: String,

    // ═══════════════════════════════════════════════════════════════════════════
    // ESSENCE MODE
    // ═══════════════════════════════════════════════════════════════════════════
    val essenceModeTitle: String,
    val essenceModeSubtitle: String,

    // ═══════════════════════════════════════════════════════════════════════════
    // ELEVENLABS
    // ═══════════════════════════════════════════════════════════════════════════
    val elevenLabsDialogTitle: String,
    val elevenLabsDialogDesc: String,
    val elevenLabsApiKeyLabel: String,
    val elevenLabsAgentIdLabel: String,
    val elevenLabsAgentIdHint: String,
    val elevenLabsGetApiKey: String,
    val elevenLabsSave: String,
    val getOpenAIApiKey: String,
    val openAIApiKeyLabel: String = "API Key OpenAI *"
)
