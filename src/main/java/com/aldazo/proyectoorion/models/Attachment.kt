package com.aldazo.proyectoorion.models

import android.net.Uri
import java.util.UUID

/** Tipo de archivo adjunto, deducido de su tipo MIME. */
enum class AttachmentType { IMAGE, PDF, AUDIO, VIDEO, DOCUMENT, UNKNOWN }

/** Resultado de validar un adjunto contra un modelo; message explica el rechazo. */
data class ValidationResult(val isValid: Boolean, val message: String?)

/** Archivo adjuntado por el usuario a un mensaje. */
data class Attachment(
    val id: String = UUID.randomUUID().toString(),
    val fileName: String,
    val mimeType: String,
    val uri: Uri,
    val size: Long,
    val base64Data: String? = null,
    val textContent: String? = null
) {
    val fileType: AttachmentType
        get() = when {
            mimeType.startsWith("image/") -> AttachmentType.IMAGE
            mimeType == "application/pdf" -> AttachmentType.PDF
            mimeType.startsWith("audio/") -> AttachmentType.AUDIO
            mimeType.startsWith("video/") -> AttachmentType.VIDEO
            mimeType.startsWith("text/") || mimeType == "application/msword" ||
                mimeType == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> AttachmentType.DOCUMENT
            else -> AttachmentType.UNKNOWN
        }
}
