package com.aldazo.proyectoorion.data

/**
 * Representa un mensaje individual en la conversación del chat.
 *
 * Cada mensaje puede contener:
 * - Solo texto: Conversación normal sin imágenes
 * - Solo imágenes: Imagen enviada sin texto acompañante
 * - Texto + imágenes
 *
 * @property text Contenido textual del mensaje. Puede estar vacío si es un mensaje de solo imágenes.
 * @property isUser true si el mensaje es del usuario, false si es de Astralis.
 * @property images Lista de imágenes adjuntas al mensaje. Vacía si es un mensaje de solo texto.
 * @property timestamp Momento en que se creó el mensaje.
 */
data class ChatMessage(
    val text: String,
    val isUser: Boolean,
    val images: List<MessageImage> = emptyList(),
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * The factories differ only in isUser and images; timestamp is taken from the clock at
     * creation, so two messages built in the same millisecond share it.
     */
    companion object {
        /**
         * Crea un mensaje de solo texto del usuario.
         */
        fun userText(text: String): ChatMessage {
            // Images default to an empty list, so a text-only message never carries a null list.
            return ChatMessage(text = text, isUser = true)
        }

        /**
         * Crea un mensaje del usuario con imágenes.
         */
        fun userWithImages(text: String, images: List<MessageImage>): ChatMessage {
            // The text is kept even if empty, which gives an image-only message.
            return ChatMessage(text = text, isUser = true, images = images)
        }

        /**
         * Crea un mensaje de solo texto de Astralis.
         */
        fun aiText(text: String): ChatMessage {
            // isUser false marks the message as coming from Astralis.
            return ChatMessage(text = text, isUser = false)
        }

        /**
         * Crea un mensaje de Astralis con imágenes.
         */
        fun aiWithImages(text: String, images: List<MessageImage>): ChatMessage {
            return ChatMessage(text = text, isUser = false, images = images)
        }
    }
}
