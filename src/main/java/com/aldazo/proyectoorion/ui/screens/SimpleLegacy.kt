/*
 * Holds a legacy entry's id, name, relationship and LegacyEngine type as plain immutable values.
 */
package com.aldazo.proyectoorion.ui.screens

import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine

internal data class SimpleLegacy(
    val id: String,
    val name: String,
    val relationship: String,
    val type: LegacyEngine.LegacyType
)
