package com.aldazo.proyectoorion.data

/** Adjunto guardado con una conversación: su archivo en conversations/<id>/attachments. */
data class AttachmentInfo(
    val fileName: String,
    val mimeType: String,
    val localPath: String,
    val size: Long
)
