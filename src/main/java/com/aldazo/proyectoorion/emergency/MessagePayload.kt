/*
 * Value pairing data with its encrypted flag and sender key; iv defaults to null when omitted.
 */
package com.aldazo.proyectoorion.emergency

data class MessagePayload(
    val encrypted: Boolean,
    val data: String,
    val senderKey: String,
    val iv: String? = null
)
