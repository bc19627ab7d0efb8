/*
 * Draws the header row of an export card: a tinted square badge holding either a progress spinner
 * or an emoji, a title and description looked up through getStr with the language code from ui,
 * and a trailing folder icon. It only reads the two mutable states it is given, so whatever code
 * sets isExporting and exportStatus switches the badge when Compose recomposes.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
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

@Composable
internal fun ColumnScope.VaultTabCardContent(
    isExporting: MutableState<Boolean>,
    exportStatus: MutableState<String>,
    ui: UiStrings
) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and the emoji are both sized to 22, so the 44 badge keeps its size whichever
        // one shows.
        Box(Modifier.size(44.dp).background(memoryCyan.copy(alpha = 0.25f), RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            // Spinner only while an export other than the Obsidian one is running
            if (isExporting.value && !exportStatus.value.contains("Obsidian")) CircularProgressIndicator(Modifier.size(22.dp), color = memoryCyan, strokeWidth = 2.dp)
            else Text("📤", fontSize = 22.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives this column all the width the badge, spacer and icon leave, which pushes
        // the icon to the right edge.
        Column(Modifier.weight(1f)) {
            Text(getStr("exportAll", ui.langCode), color = memoryCyan, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(getStr("exportAllDesc", ui.langCode), color = Color.Gray, fontSize = 11.sp)
        }
        // A null content description leaves this icon out of accessibility announcements.
        Icon(Icons.Default.FolderOpen, null, tint = memoryCyan)
    }
}
