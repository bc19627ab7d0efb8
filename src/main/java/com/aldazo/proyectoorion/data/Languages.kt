/*
 * Holds the fixed list of languages the app supports and resolves a language code to one of its
 * entries, so callers always get a Language back.
 */
package com.aldazo.proyectoorion.data

/**
 * List of supported languages.
 */
val SupportedLanguages = listOf(
    Language("ES", "Spanish", "Español", "🇪🇸"),
    Language("EN", "English", "English", "🇺🇸"),
    Language("CN", "Chinese", "中文", "🇨🇳"),
    Language("FR", "French", "Français", "🇫🇷"),
    Language("RU", "Russian", "Русский", "🇷🇺"),
    Language("PT", "Portuguese", "Português", "🇵🇹"),
    Language("DE", "German", "Deutsch", "🇩🇪"),
    Language("FA", "Persian", "فارسی", "🇮🇷"),
)

/**
 * Get language by code.
 */
fun getLanguageByCode(code: String): Language {
    // Matching ignores case, so "en" finds English; any unknown or empty code, such as "XX", falls
    // back to the first entry, Spanish.
    return SupportedLanguages.find { it.code.equals(code, ignoreCase = true) }
        ?: SupportedLanguages[0] // Default to Spanish
}
