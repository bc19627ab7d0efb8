/*
 * Renders the placeholder shown when the user's memory list has nothing to show: an envelope emoji
 * above the localized noMemories text, both centred inside a padded full-width box. The class
 * keeps the UiStrings it was built with and is called like a function with a LazyItemScope, which
 * the body never reads.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings

// ─────────────────────────────────────────────────────────────────────────────
// Estado vacío de la lista de memoria del usuario
// ─────────────────────────────────────────────────────────────────────────────
internal class UserDataEmptyItem(private val ui: UiStrings) {

    /**
     * As an operator invoke, an instance can be called directly, for example emptyItem(this) from
     * inside a lazy list item block.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 32 dp padding applies on all sides, so the message stays inset from the list edges
        // while the box spans the full width.
        Box(
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("📭", fontSize = 40.sp)
                // Puts 8 dp between the emoji and the message.
                Spacer(Modifier.height(8.dp))
                // Centre alignment keeps a long noMemories string tidy when it wraps onto several
                // lines.
                Text(ui.noMemories, color = Color.Gray, fontSize = 14.sp,
                    textAlign = TextAlign.Center)
            }
        }
    }
}
