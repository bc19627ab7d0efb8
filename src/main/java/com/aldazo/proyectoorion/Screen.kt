package com.aldazo.proyectoorion

/**
 * One constant per navigable screen. Reordering constants changes their ordinal values, so
 * anything storing or comparing ordinals would map to different screens; renaming changes name(),
 * which matters wherever a screen is saved or restored as text.
 */
enum class Screen {
    LANGUAGE,           // Selector de idioma
    ENGINE_SELECT,      // Selector de motor de IA (nube/local/legacy)
    CLOUD_PROVIDERS,    // Selección de proveedor API en la nube
    PROVIDER_MODELS,    // Selección de modelo por proveedor
    LOCAL_MODELS,       // Gestor de modelos locales
    SETUP_API,          // Configuración de API key
    CHAT,
    MEMORY,
    VIVO,
    VIVO_ASSISTANT,         // Vivo Assistant Mode
    ESSENCE_SETUP,          // Onboarding Threshold (Umbral)
    ESSENCE_MODE,           // Las Esencias (Mode Selection / Threshold)
    LEGACY_MENU,        // Menú del juego de batalla
    LEGACY_CREATE,      // Crear personaje del juego
    LEGACY_QUESTIONNAIRE, // Menú de alturas (cuestionario)
    LEGACY_VOICE,       // Transcripción por voz del input del cuestionario
    LEGACY_CONVERSATION, // Conversación dentro del cuestionario
    EMERGENCY           // Crisis screen
}
