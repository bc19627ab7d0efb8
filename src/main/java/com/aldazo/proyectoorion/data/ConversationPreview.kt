package com.aldazo.proyectoorion.data

/**
 * Previsualización de una conversación para mostrar en el historial.
 *
 * Solo guarda metadatos para mostrar en listas.
 *
 * @property id Identificador único de la conversación.
 * @property title Título visible.
 * @property timestamp Marca de tiempo.
 * @property hasImages Indica si la conversación contiene imágenes.
 */
data class ConversationPreview(
    val id: String,
    val title: String,
    val timestamp: Long,
    val hasImages: Boolean = false
)
