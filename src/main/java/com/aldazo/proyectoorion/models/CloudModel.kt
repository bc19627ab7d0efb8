package com.aldazo.proyectoorion.models

/**
 * Representa un modelo de nube.
 */
data class CloudModel(
    val id: String,                              // ID único
    val displayName: String,                     // Nombre para mostrar
    val apiModelId: String,                      // ID que usa la API
    val inputPrice: Double,                      // Precio entrada
    val outputPrice: Double,                     // Precio salida
    val contextWindow: Int,                      // Ventana de contexto
    val descriptions: Map<String, String>,       // Descripciones por idioma
    val recommended: Boolean = false,
    val capabilities: Set<ModalityCapability> = setOf(ModalityCapability.TEXT),
    val maxImageSize: Int = 20,
    val maxImages: Int = 10
) {

    /**
     * Lookup is case-sensitive, so "es" does not match an "ES" key. A missing language falls back
     * to "EN", then to an empty string, so this never returns null.
     */
    fun getDescription(langCode: String): String {
        return descriptions[langCode] ?: descriptions["EN"] ?: ""
    }

    // Helpers de conveniencia
    fun supportsImages() = capabilities.contains(ModalityCapability.IMAGE)
    fun supportsAudio() = capabilities.contains(ModalityCapability.AUDIO)
    fun supportsVideo() = capabilities.contains(ModalityCapability.VIDEO)
    fun supportsPdf() = capabilities.contains(ModalityCapability.PDF)
    fun supportsDocuments() = capabilities.contains(ModalityCapability.DOCUMENT)

    // Para UI - obtener iconos de capacidades
    fun getCapabilitiesEmoji(): String {
        // Icons always appear in the order images, PDF, audio, video. DOCUMENT and TEXT get no
        // icon, so a text-only or documents-only model yields an empty string.
        val emojis = mutableListOf<String>()
        if (supportsImages()) emojis.add("\ud83d\uddbc\ufe0f")
        if (supportsPdf()) emojis.add("\ud83d\udcc4")
        if (supportsAudio()) emojis.add("\ud83c\udfb5")
        if (supportsVideo()) emojis.add("\ud83c\udfac")
        return emojis.joinToString("")
    }
}
