package com.aldazo.proyectoorion.vivo.essence

/**
 * 🌌 ESSENCE MODE UI STRINGS
 * 
 * Textos para Modo Esencia.
 */
data class EssenceStrings(
    // General
    val title: String = "Modo Esencia",
    val subtitle: String = "Tu voz, tu esencia, para siempre",
    val notConfigured: String = "Sin configurar",
    val recording: String = "Grabando tu voz...",
    val processing: String = "Procesando...",
    val analyzing: String = "Analizando patrones...",
    val ready: String = "Esencia lista",
    
    // Botones
    val startRecording: String = "Grabar mi voz",
    val stopRecording: String = "Detener grabación",
    val createClone: String = "Crear clon de voz",
    val analyzePatterns: String = "Analizar mi forma de hablar",
    val startEssence: String = "Activar Modo Esencia",
    val deleteProfile: String = "Eliminar perfil",
    val playSample: String = "Escuchar mi voz",
    val back: String = "Volver",
    
    // Instrucción
    val recordingInstructions: String = "Habla naturalmente durante al menos 30 segundos.",
    
    val recordingTip: String = "💡 Consejo: Habla como lo harías normalmente.",
    
    // Duración
    val minDuration: String = "Mínimo: 30 segundos",
    val idealDuration: String = "Ideal: 2 minutos",
    val currentDuration: String = "Duración actual",
    val seconds: String = "segundos",
    
    // Perfil
    val profileTitle: String = "Tu Perfil de Esencia",
    val voiceName: String = "Nombre de voz",
    val voiceId: String = "ID de voz",
    val createdAt: String = "Creado",
    val sampleDuration: String = "Audio grabado",
    val linguisticStyle: String = "Estilo lingüístico",
    val commonPhrases: String = "Expresiones frecuentes",
    val thinkingStyle: String = "Forma de pensar",
    val humorStyle: String = "Tipo de humor",
    val personalityTraits: String = "Rasgos de personalidad",
    
    // Confirmación
    val deleteConfirmTitle: String = "¿Eliminar tu esencia?",
    val deleteConfirmMessage: String = "Se eliminará el clon de tu voz y el perfil de personalidad.",
    val deleteConfirm: String = "Eliminar",
    val cancel: String = "Cancelar",
    
    // Feedback
    val errorMicrophone: String = "No se pudo acceder al micrófono",
    val errorRecordingShort: String = "Grabación muy corta",
    val errorCloning: String = "Error al clonar voz",
    val errorGeneric: String = "Ocurrió un error",
    val errorTitle: String = "Error",
    val understood: String = "Entendido",
    val reRecord: String = "Grabar de nuevo",
    
    // Safety Interlock
    val minIn: String = "Mín en",
    val minReached: String = "✓ Mínimo alcanzado",
    val idealReached: String = "✓ Ideal alcanzado",
    val recordAtLeast: String = "Graba al menos 30 segundos",
    val audioOf: String = "s de audio",
)
