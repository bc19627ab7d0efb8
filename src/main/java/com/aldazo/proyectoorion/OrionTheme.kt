/*
 * Wraps the given content in a Material 3 dark color scheme built from the shared O.R.I.O.N.
 * palette, so every composable inside reads those colors through MaterialTheme.
 */
package com.aldazo.proyectoorion

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionText

/** Dark Material 3 theme in the O.R.I.O.N. palette. */
@Composable
fun OrionTheme(content: @Composable () -> Unit) {
    // Only these six roles are set; tertiary, error and the other roles keep the darkColorScheme
    // defaults, and text on the background and on surfaces uses the same color.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = orionPurple,
            secondary = orionCyan,
            background = orionBlack,
            surface = orionDarkGrey,
            onBackground = orionText,
            onSurface = orionText,
        ),
        content = content,
    )
}
