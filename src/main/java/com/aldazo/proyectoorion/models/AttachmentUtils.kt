package com.aldazo.proyectoorion.models

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.OpenableColumns
import android.util.Base64
import java.io.File
import java.io.FileOutputStream

/**
 * Utilidades para manejar archivos adjuntos.
 * Convierte Uri a Base64 y extrae información de metadata.
 */
object AttachmentUtils {
    
    /**
     * Lee un archivo desde Uri y lo convierte a Base64.
     * NOTA: Cargar todo el archivo en memoria puede ser problemático para archivos muy grandes.
     */
    fun readFileAsBase64(context: Context, uri: Uri): String? {
        return try {
            // A null stream from the resolver yields null, the same result as a read failure.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val bytes = inputStream.readBytes()
                // NO_WRAP leaves out line breaks, so the output is one continuous string.
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Obtiene información del archivo (nombre, tipo MIME, tamaño).
     */
    fun getFileInfo(context: Context, uri: Uri): Triple<String, String, Long>? {
        return try {
            val contentResolver = context.contentResolver
            // When the provider reports no type, falling back to octet-stream means the attachment
            // gets no text extraction.
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            
            // Obtener nombre y tamaño desde el cursor
            var fileName = "archivo"
            var fileSize = 0L
            
            // If the query returns null or an empty cursor, the defaults "archivo" and 0 are kept
            // and the result is still non-null.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    
                    if (nameIndex >= 0) {
                        fileName = cursor.getString(nameIndex) ?: "archivo"
                    }
                    if (sizeIndex >= 0) {
                        // SIZE may be null for some providers, and getLong then usually returns 0.
                        fileSize = cursor.getLong(sizeIndex)
                    }
                }
            }
            
            Triple(fileName, mimeType, fileSize)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Crea un objeto Attachment a partir de un Uri.
     * @param loadBase64 Si es true, carga el contenido en memoria en Base64. Si es false, solo guarda la referencia.
     */
    fun createAttachment(context: Context, uri: Uri, loadBase64: Boolean = true): Attachment? {
        // Only a failed metadata lookup aborts. A failed Base64 read or text extraction still
        // produces an Attachment with those fields null.
        val (fileName, mimeType, fileSize) = getFileInfo(context, uri) ?: return null
        
        // Solo leer Base64 si se solicita
        val base64 = if (loadBase64) readFileAsBase64(context, uri) else null
        
        // Intentar extraer texto si es CSV/TXT, o marcar el PDF
        val extractedText = extractTextFromDocument(context, uri, mimeType)
        
        return Attachment(
            fileName = fileName,
            mimeType = mimeType,
            uri = uri,
            size = fileSize,
            base64Data = base64,
            textContent = extractedText
        )
    }
    
    /**
     * Extractor básico de texto.
     * Maneja TXT y CSV internamente. Marca PDF como procesado externamente.
     */
    private fun extractTextFromDocument(context: Context, uri: Uri, mimeType: String): String? {
        return when {
            // Texto plano y CSV: Leemos el stream localmente
            mimeType == "text/plain" || mimeType == "text/csv" -> {
                try {
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        stream.bufferedReader().readText().take(10000) // Limitado a 10k chars
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            
            // PDF: Marcador en lugar del contenido
            mimeType == "application/pdf" -> {
                // No leemos el contenido local
                "[Este es un archivo PDF: $uri. El modelo debería poder procesarlo si soporta PDFs nativamente.]"
            }
            
            // Word u otros: No soportado localmente
            else -> null
        }
    }
    
    /**
     * Guarda un archivo adjunto en el directorio de la conversación.
     * Retorna la ruta absoluta del archivo guardado.
     */
    fun saveAttachmentToConversation(context: Context, conversationId: String, attachment: Attachment): String? {
        return try {
            val attachmentDir = File(context.filesDir, "conversations/$conversationId/attachments")
            if (!attachmentDir.exists()) {
                attachmentDir.mkdirs()
            }
            
            // Solo el último segmento del nombre, para no salir del directorio
            val destFile = File(attachmentDir, "${attachment.id}_${File(attachment.fileName).name}")
            
            // If the resolver returns a null stream, nothing is copied but the path is still
            // returned, and that file may not exist.
            context.contentResolver.openInputStream(attachment.uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            destFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Guarda una imagen en la galería del dispositivo (Pictures/Orion).
     * Se guarda el archivo tal cual viene del Uri.
     */
    fun saveImageToPictures(context: Context, attachment: Attachment): String? {
        return try {
            // This is the shared public Pictures directory, not app storage, so writing here
            // depends on the platform's storage access rules.
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val orionDir = File(picturesDir, "Orion")
            
            if (!orionDir.exists()) {
                orionDir.mkdirs()
            }
            
            val timestamp = System.currentTimeMillis()
            // Extensión según el tipo MIME
            val extension = when {
                // Matching is by substring, so any MIME type containing "png" gets .png. Types
                // that match none of these, including non-image types, fall back to .jpg.
                attachment.mimeType.contains("png") -> "png"
                attachment.mimeType.contains("gif") -> "gif"
                attachment.mimeType.contains("webp") -> "webp"
                else -> "jpg"
            }
            
            // The millisecond timestamp plus the first 8 characters of the id keeps names distinct
            // when several images are saved in the same millisecond.
            val fileName = "IMG_${timestamp}_${attachment.id.take(8)}.$extension"
            val destFile = File(orionDir, fileName)
            
            // A null stream skips the copy, yet the scan runs and the path is returned.
            context.contentResolver.openInputStream(attachment.uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            
            // Escanear el archivo para que aparezca en la galería
            MediaScannerConnection.scanFile(context, arrayOf(destFile.absolutePath), arrayOf(attachment.mimeType), null)
            
            destFile.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    /**
     * Valida si un archivo es compatible con el modelo seleccionado.
     */
    fun validateAttachment(attachment: Attachment, model: CloudModel): ValidationResult {
        // Verificar tipo de archivo
        val supported = when (attachment.fileType) {
            AttachmentType.IMAGE -> model.supportsImages()
            AttachmentType.PDF -> model.supportsPdf()
            AttachmentType.AUDIO -> model.supportsAudio()
            AttachmentType.VIDEO -> model.supportsVideo()
            AttachmentType.DOCUMENT -> model.supportsDocuments()
            // An UNKNOWN type is always rejected, whatever the model supports.
            AttachmentType.UNKNOWN -> false
        }
        
        if (!supported) {
            return ValidationResult(false, "Este modelo no soporta archivos de tipo ${attachment.fileType.name}")
        }
        
        // Verificar tamaño con el límite de imágenes del modelo para todos los tipos
        val maxSizeMB = model.maxImageSize
        // Fractional megabytes, so 5.9 MB (6,186,598 bytes) is rejected by a 5 MB limit.
        val fileSizeMB = attachment.size / (1024.0 * 1024)
        
        if (fileSizeMB > maxSizeMB) {
            return ValidationResult(false, "Archivo muy grande. Máximo: ${maxSizeMB}MB")
        }
        
        return ValidationResult(true, null)
    }
    
    /**
     * Obtiene los tipos MIME aceptados por un modelo para el selector de archivos.
     */
    fun getAcceptedMimeTypes(model: CloudModel): Array<String> {
        val types = mutableListOf<String>()
        
        // The order of these checks sets the order in which types are offered to the picker. If no
        // capability is present, the array is empty.
        if (model.supportsImages()) types.addAll(listOf("image/jpeg", "image/png", "image/gif", "image/webp"))
        if (model.supportsPdf()) types.add("application/pdf")
        if (model.supportsAudio()) types.addAll(listOf("audio/mpeg", "audio/wav", "audio/ogg", "audio/mp4"))
        if (model.supportsVideo()) types.addAll(listOf("video/mp4", "video/mpeg", "video/quicktime"))
        if (model.supportsDocuments()) types.addAll(listOf("text/plain", "text/csv", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
        
        return types.toTypedArray()
    }
}
