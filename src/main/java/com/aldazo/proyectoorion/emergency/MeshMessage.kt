/*
 * Immutable record of one mesh message; equality compares all eleven fields, so copies differing
 * only in hops are unequal.
 */
package com.aldazo.proyectoorion.emergency

data class MeshMessage(
    val id: String,
    val from: String,
    val fromName: String,
    val fromKey: String?,
    val to: String?,
    val text: String,
    val iv: String?,
    val enc: Boolean,
    val ts: Long,
    val ttl: Int,
    val hops: Int
)
