package com.aldazo.proyectoorion.data

/**
 * Data class for conversation data: messages and their attachments by index.
 */
data class ConversationData(
    val messages: List<Pair<String, Boolean>>,
    val attachments: Map<Int, List<AttachmentInfo>>
)
