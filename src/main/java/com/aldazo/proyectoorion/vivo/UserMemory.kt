/*
 * Immutable user record whose fields all have defaults, so UserMemory() builds one with language
 * "es".
 */
package com.aldazo.proyectoorion.vivo

data class UserMemory(
    val userName: String = "",
    val facts: List<String> = emptyList(),
    val preferences: String = "",
    val language: String = "es"
)
