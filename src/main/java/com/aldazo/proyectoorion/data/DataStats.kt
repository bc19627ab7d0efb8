package com.aldazo.proyectoorion.data

/**
 * Estadísticas de datos de chat.
 */
data class DataStats(
    val conversationCount: Int = 0,
    val imageCount: Int = 0,
    val memoryCount: Int = 0,
    val hasSaturno: Boolean = false
)
