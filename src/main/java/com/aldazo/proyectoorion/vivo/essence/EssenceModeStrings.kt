package com.aldazo.proyectoorion.vivo.essence

/**
 * Localized strings for the Essence Conversation Mode component.
 */
data class EssenceModeStrings(
    val title: String = "Hablando con",
    val connecting: String = "Conectando con la esencia...",
    val listening: String = "Escuchando...",
    val thinking: String = "Pensando...",
    val speaking: String = "Hablando...",
    val connected: String = "Conectado",
    val disconnected: String = "Desconectado",
    val tapToSpeak: String = "Toca para hablar",
    val holdToEnd: String = "Mantén para terminar",
    val endConversation: String = "Terminar conversación",
    val sendFeedback: String = "¿Cómo fue la experiencia?",
    val feedbackGood: String = "Bien",
    val feedbackBad: String = "Mejorable",
    val errorMicrophone: String = "Se necesita permiso de micrófono",
    val errorConnection: String = "Error de conexión",
    val endConversationWith: String = "¿Quieres terminar la conversación con %s?",
    val btnEnd: String = "Terminar",
    val btnContinue: String = "Continuar",
    val feedbackHelps: String = "Tu opinión ayuda a mejorar la experiencia",
    val btnSkip: String = "Omitir",
    val close: String = "Cerrar"
)
