package com.aldazo.proyectoorion.data

import java.util.UUID

/**
 * Representa una imagen adjunta a un mensaje en el chat.
 *
 * Las imágenes pueden provenir de diferentes fuentes:
 * - [localPath]: Archivo en el almacenamiento del dispositivo.
 * - [base64Data]: Imagen codificada en Base64.
 * - [url]: URL remota de imagen.
 *
 * Cada imagen tiene un ID único (UUID) por defecto.
 *
 * @property id Identificador único de la imagen, generado con UUID por defecto
 * @property localPath Ruta al archivo en el almacenamiento del dispositivo
 * @property base64Data Representación en Base64 de la imagen
 * @property url URL remota de la imagen
 * @property mimeType Tipo MIME del formato (ej: "image/jpeg", "image/png")
 * @property fileName Nombre del archivo
 * @property isGenerated true si la imagen fue generada por IA, false si fue adjuntada por el usuario
 */
data class MessageImage(
    val id: String = UUID.randomUUID().toString(),
    val localPath: String? = null,
    val base64Data: String? = null,
    val url: String? = null,
    val mimeType: String = "image/jpeg",
    val fileName: String = "image.jpg",
    val isGenerated: Boolean = false
) {
    /**
     * Verifica si la imagen tiene al menos una fuente disponible para mostrarla.
     */
    fun isAvailable(): Boolean {
        // Any one non-empty source is enough; an empty string counts as missing, so a localPath of
        // "" with no other source is unavailable.
        return !localPath.isNullOrEmpty() ||
               !base64Data.isNullOrEmpty() ||
               !url.isNullOrEmpty()
    }
}
