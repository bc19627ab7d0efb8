/*
 * Lays out the body of a model card as a padded column. It shows the model's name, plus a badge
 * when the model is recommended. Below that come a description chosen by the strings' language
 * code and one row with input price, output price and context size. Labels come from UiStrings,
 * and the badge tint comes from the provider's color, so the same model can look different per
 * provider.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.models.CloudModel
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.ui.orionBlue
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionOrange
import com.aldazo.proyectoorion.ui.orionText

@Composable
internal fun ColumnScope.ProviderModelCardContent(
    model: CloudModel,
    strings: UiStrings,
    provider: CloudProvider,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                model.displayName,
                color = orionText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            if (model.recommended) {
                Spacer(Modifier.width(8.dp))
                // The badge background is the provider color at 20% opacity, and
                // RecommendedBadgeContent receives the same strings and provider.
                Surface(
                    shape = RoundedCornerShape(4.dp),
                    color = provider.color.copy(alpha = 0.2f),
                ) {
                    RecommendedBadgeContent(strings, provider)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // The description depends on langCode, so switching UiStrings changes it as well as the
        // labels.
        Text(
            model.getDescription(strings.langCode),
            color = Color.Gray,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Top) {
            // The $ before the template is a literal dollar sign, so a label Input with price 3.0
            // renders as Input $3.0.
            Text(
                "${strings.inputLabel} $${model.inputPrice}",
                color = orionGreen,
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                "${strings.outputLabel} $${model.outputPrice}",
                color = orionOrange,
                fontSize = 12.sp,
            )
            Spacer(Modifier.width(12.dp))
            // The context window gets a K suffix appended, so 128 shows as 128K.
            Text(
                "${strings.contextLabel} ${model.contextWindow}K",
                color = orionBlue,
                fontSize = 12.sp,
            )
        }
    }
}
