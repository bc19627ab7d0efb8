/*
 * Shows a card for a legacy that is currently active, inside a lazy list item. The card has a
 * check-marked header, the legacy's name and relationship, a description, and a deactivate button.
 * Each fixed label comes from getLegacyStr, looked up by key for strings.langCode. Deactivating
 * clears the caller-owned selectedLegacyId state first and then reports null through
 * onLegacyModeChanged.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldazo.proyectoorion.data.UiStrings

/**
 * selectedLegacyId is mutable state owned by the caller, so writing to it here recomposes whatever
 * reads it. The LazyItemScope receiver means this can only be called where that scope is
 * available.
 */
@Composable
internal fun LazyItemScope.LegacyItemContent(
    legacy: SimpleLegacy,
    strings: UiStrings,
    onLegacyModeChanged: (String?) -> Unit,
    selectedLegacyId: MutableState<String?>
) {
    // The fill and border both use memoryGreen, at 15% and 50% alpha, which marks the card as the
    // active state.
    Card(
        colors = CardDefaults.cardColors(
            containerColor = memoryGreen.copy(alpha = 0.15f)
        ),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.5.dp, memoryGreen.copy(alpha = 0.5f))
    ) {
        Column(modifier = Modifier.padding(14.dp)) {

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("✓", color = memoryGreen, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                // The header text is looked up from the "legacyActive" key for the current
                // language code and shown as returned.
                Text(
                    getLegacyStr("legacyActive", strings.langCode),
                    color = memoryGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(Modifier.height(8.dp))

            // The name and relationship come straight from legacy, with white over gray giving the
            // name more weight.
            Text(
                legacy.name,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                legacy.relationship,
                color = Color.Gray,
                fontSize = 12.sp
            )

            Spacer(Modifier.height(10.dp))

            Text(
                getLegacyStr("legacyActiveDesc", strings.langCode),
                color = Color.Gray.copy(alpha = 0.8f),
                fontSize = 11.sp,
                lineHeight = 16.sp
            )

            Spacer(Modifier.height(12.dp))

            // The click clears the shared selection before calling back with null, so this card's
            // state is already empty when the caller reacts.
            OutlinedButton(
                onClick = {
                    selectedLegacyId.value = null
                    onLegacyModeChanged(null)
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = memoryRed),
                border = BorderStroke(1.dp, memoryRed.copy(alpha = 0.5f))
            ) {
                Text("✖", fontSize = 13.sp)
                Spacer(Modifier.width(4.dp))
                Text(
                    getLegacyStr("deactivateMode", strings.langCode),
                    fontSize = 13.sp
                )
            }
        }
    }
}
