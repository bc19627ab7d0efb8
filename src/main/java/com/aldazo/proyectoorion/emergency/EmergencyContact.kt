/*
 * Holds one emergency contact's id, name, public key, time added and favorite flag.
 */
package com.aldazo.proyectoorion.emergency

data class EmergencyContact(
    val id           : String,
    val name         : String,
    val publicKey    : String,
    val addedAt      : Long,
    val isFavorite   : Boolean
)
