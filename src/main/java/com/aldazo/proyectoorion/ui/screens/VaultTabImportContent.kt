/*
 * Draws one header row for an import action: a tinted square showing a spinner or an emoji, a
 * title and a description stacked in a weighted column, and a trailing file icon. The two shared
 * states are held by the instance and read inside the composable, so a change to either value
 * recomposes the row.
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

/**
 * Header row of the import entry in the vault tab, invoked with the caller's ColumnScope so the
 * caller can drop it into a Column. It reads the shared import and status state but never writes
 * it.
 */
internal class VaultTabImportContent(
    private val isImporting: MutableState<Boolean>,
    private val exportStatus: MutableState<String>,
    private val ui: UiStrings
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // run makes the passed ColumnScope the receiver, so the row is emitted into the caller's
        // Column.
        columnScope.run {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The box stays a fixed 44dp square whichever child it shows, so the text does not
                // shift when the spinner starts or stops.
                Box(
                    modifier = Modifier.size(44.dp).background(memoryGreen.copy(0.2f), RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Spinner only while an import runs that is not a vault operation
                    if (isImporting.value && !exportStatus.value.contains("vault")) {
                        // contains is case-sensitive: while importing, a status of "saving vault"
                        // shows the emoji, but "Vault saved" still shows this spinner.
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = memoryGreen, strokeWidth = 2.dp)
                    } else { Text("\uD83D\uDCE5", fontSize = 22.sp) }
                }
                Spacer(Modifier.width(12.dp))
                // weight(1f) refers to the enclosing Row, not the outer column, and fills the
                // width left after the box, the 12dp spacer and the icon, which pushes the icon to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    Text(getStr("importBackup", ui.langCode), color = memoryGreen, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(getStr("importBackupDesc", ui.langCode), color = Color.Gray, fontSize = 11.sp)
                }
                // The null content description leaves this icon without a label for accessibility
                // services.
                Icon(Icons.Default.FileOpen, null, tint = memoryGreen)
            }
        }
    }
}
