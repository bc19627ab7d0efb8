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
    LEGACY_MENU,        // Menú de legados
    LEGACY_CREATE,      // Crear legado personal
    LEGACY_QUESTIONNAIRE, // Cuestionario del legado
    LEGACY_VOICE,       // Grabación de la voz del legado
    LEGACY_CONVERSATION, // Conversación con el legado
    EMERGENCY           // Crisis screen
}
