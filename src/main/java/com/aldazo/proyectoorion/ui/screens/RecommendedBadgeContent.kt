/*
 * Renders the recommended label for a model card as a small bold Text, padded 6 dp horizontally
 * and 2 dp vertically and tinted with the given provider's color; the label comes from UiStrings,
 * and no background or border is drawn.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.models.CloudProvider

/** Texto de la insignia "recomendado" de una tarjeta de modelo, en el color del proveedor. */
@Composable
internal fun RecommendedBadgeContent(strings: UiStrings, provider: CloudProvider) {
    Text(
        strings.recommendedBadge,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = provider.color,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
