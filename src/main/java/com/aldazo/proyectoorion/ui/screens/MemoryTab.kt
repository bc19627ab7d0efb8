package com.aldazo.proyectoorion.ui.screens

/**
 * Entry order sets ordinal values, so reordering changes any ordinal-based indexing or stored
 * ordinals.
 */
enum class MemoryTab {
    AI_MIND,      // Lo que Orion piensa sobre sí mismo
    USER_DATA,    // Lo que sabe del usuario
    VAULT,
    LEGACY        // Modo Legado
}
