package com.aldazo.proyectoorion.viewmodel

import com.aldazo.proyectoorion.data.MessageImage

// Modelo de datos para imagen de galería
data class GalleryImage(
    val conversationId: String,
    val conversationTitle: String,
    val messageImage: MessageImage,
    val timestamp: Long,
    val isFromUser: Boolean
)
