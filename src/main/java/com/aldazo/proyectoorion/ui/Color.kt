package com.aldazo.proyectoorion.ui

import androidx.compose.ui.graphics.Color

// Paleta de O.R.I.O.N.: fondo negro, texto claro, acentos por función.
val orionBlack = Color(0xFF000000)
/**
 * Card and header background; memoryCard on the memory screen is this same colour.
 */
val orionDarkGrey = Color(0xFF1A1A1F)
val orionText = Color(0xFFE8E8F0)
val orionPurple = Color(0xFFBB86FC)
val orionCyan = Color(0xFF00E5FF)
val orionBlue = Color(0xFF4F8EF7)
val orionGreen = Color(0xFF00E676)
val orionYellow = Color(0xFFFFD54F)
val orionOrange = Color(0xFFFF9800)
