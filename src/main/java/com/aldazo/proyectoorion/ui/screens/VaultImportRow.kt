/*
 * Draws one centered row in the Obsidian color: an icon or a spinner, then a localized label. It
 * only reads the two shared states the caller owns, so the row redraws when the caller changes
 * them.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileOpen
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

// Obsidian import row: shows a spinner while a vault import is running.
@Composable
fun ColumnScope.VaultImportRow(obsidianColor: Color, ui: UiStrings, isImporting: MutableState<Boolean>, exportStatus: MutableState<String>) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner needs both states. With isImporting true and a status of "exporting notes",
        // the icon still shows. The match is case-sensitive, so "Vault" does not count.
        if (isImporting.value && exportStatus.value.contains("vault")) {
            // The spinner is 18dp like the icon, so swapping them keeps the label in place.
            CircularProgressIndicator(Modifier.size(18.dp), color = obsidianColor, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.FileOpen, null, Modifier.size(18.dp), tint = obsidianColor)
        }
        Spacer(Modifier.width(10.dp))
        // The label is looked up by the key "importObsidian" for the current language code.
        Text(getStr("importObsidian", ui.langCode), color = obsidianColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
