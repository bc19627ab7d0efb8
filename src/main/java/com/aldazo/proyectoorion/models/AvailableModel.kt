package com.aldazo.proyectoorion.models

/**
 * Proveedor (familia) de un modelo local; la pantalla de modelos locales los agrupa por categoría.
 */
enum class ModelCategory {
    ALIBABA, GOOGLE, META, MICROSOFT, HUGGINGFACE, NOUS
}

/**
 * Qué puede hacer un modelo local con la memoria:
 * BASIC solo la lee, STANDARD además la edita, ADVANCED además añade memoria completa.
 */
enum class ModelCapabilityLevel {
    BASIC, STANDARD, ADVANCED
}

/**
 * Un modelo GGUF descargable para el motor local.
 */
data class AvailableModel(
    val id: String,
    val name: String,
    val description: Map<String, String>,        // Descripciones por idioma
    val sizeGb: Float,
    val downloadUrl: String,
    val fileName: String,                        // Nombre del archivo GGUF
    val template: ChatTemplate,                  // Formato del prompt
    val recommended: Boolean,
    val stopTokens: List<String>,
    val category: ModelCategory,
    val isNpuOptimized: Boolean,
    val capabilityLevel: ModelCapabilityLevel,
    val maxTokensForMemoryOps: Int               // Tokens máximos de una respuesta con memoria
) {
    fun canEditMemory(): Boolean = capabilityLevel != ModelCapabilityLevel.BASIC

    fun canAddFullMemory(): Boolean = capabilityLevel == ModelCapabilityLevel.ADVANCED
}
