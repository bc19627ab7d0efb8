/*
 * Small composables for the emergency screen: the message placeholder, the send icon, and the chip
 * naming the private recipient. They read and write MutableState owned by the caller, so a change
 * recomposes every place where that state is read.
 */
package com.aldazo.proyectoorion.emergency

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.ui.orionPurple

// Colores de la malla: verde = cifrado / conectado, naranja = aviso
internal val Green = Color(0xFF4CAF50)
internal val Orange = Color(0xFFFF9800)

@Composable
internal fun EmergencyMessagePlaceholder(strings: EmergencyStrings) {
    Text(strings.messagePlaceholder, color = Color.Gray, fontSize = 13.sp)
}

@Composable
internal fun SendIconContent(msgText: MutableState<String>) {
    // Only the tint reflects whether there is text (gray while blank, purple otherwise). Handling
    // the tap is left to whatever wraps this icon.
    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, tint = if (msgText.value.isBlank()) Color.Gray else orionPurple)
}

@Composable
internal fun SelectedContactChip(strings: EmergencyStrings, selContact: MutableState<EmergencyContact?>) {
    Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // With no contact selected, the label still shows, with an empty name after the "to" text.
        Text("${strings.to} ${selContact.value?.name.orEmpty()}", color = Green, fontSize = 11.sp)
        // Tapping the close icon sets the shared selection to null, which clears the private
        // recipient for everything reading that state.
        Icon(Icons.Default.Close, contentDescription = null, tint = Green,
            modifier = Modifier.padding(start = 4.dp).size(14.dp).clickable { selContact.value = null })
    }
}
