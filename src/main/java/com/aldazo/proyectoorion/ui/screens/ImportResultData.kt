/*
 * Carries the result of an import: a success flag, a message, and any new memories or thoughts.
 */
package com.aldazo.proyectoorion.ui.screens

/**
 * The lists default to empty and the count defaults to zero, so a failed result needs only the
 * success flag and message.
 */
internal data class ImportResultData(
    val success: Boolean,
    val message: String,
    val newMemoriesList: List<String> = emptyList(),
    val newThoughtsList: List<String> = emptyList(),
    val totalNotesFound: Int = 0
)
