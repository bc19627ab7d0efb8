package com.aldazo.proyectoorion.emergency

/**
 * Payload encriptado.
 */
data class EncryptedPayload(
    val iv: String,        // IV (para descifrar)
    val data: String,      // Datos cifrados
    val senderKey: String  // Clave del emisor
)
