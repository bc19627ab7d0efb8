package com.aldazo.proyectoorion.data

/**
 * Data class representing a supported language.
 */
data class Language(
    val code: String,       // Language code (ES, EN, CN, FR, RU, PT, DE, FA)
    val name: String,       // English name
    val nativeName: String, // Native name
    val flag: String        // Emoji flag
)
