/*
 * Renders the vault tab's export card, import card and backup-location note, all stacked in one
 * column. Both cards read the caller-owned isExporting and isImporting flags, and each click is
 * ignored while either flag is true, so only one operation can start at a time. An export click
 * hands the scope, view model, context and status state to exportAll. An import click only opens
 * the system file picker, and the chosen file comes back through the launcher's registered
 * callback. Both card bodies read exportStatus, so progress messages from either operation show in
 * the cards.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * All state is passed in rather than created here, so changes made elsewhere to these MutableState
 * values recompose this content.
 */
class VaultTabContent(
    private val ui: UiStrings,
    private val scope: CoroutineScope,
    private val viewModel: BrainViewModel,
    private val ctx: Context,
    private val importFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isExporting: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
    private val exportStatus: MutableState<String>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {

            // ── BOTÓN: EXPORTAR BACKUP ─────────────────────────────
            Card(
                onClick = {
                    if (!isExporting.value && !isImporting.value) {
                        // exportAll receives isExporting and exportStatus directly, so its
                        // progress shows in the card and the same flag blocks repeat taps.
                        exportAll(ui, scope, isExporting, exportStatus, viewModel, ctx)
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = memoryCyan.copy(alpha = 0.15f)
                )
            ) {
                VaultTabCardContent(isExporting, exportStatus, ui)
            }

            Spacer(Modifier.height(10.dp))

            // ── BOTÓN: IMPORTAR BACKUP ─────────────────────────────
            Card(
                onClick = {
                    if (!isImporting.value && !isExporting.value) {
                        importFileLauncher.launch(arrayOf("*/*"))
                    }
                },
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = memoryGreen.copy(alpha = 0.12f)
                )
            ) {
                // The trailing (this) passes the card's own ColumnScope into the invoke of the
                // VaultTabImportContent instance.
                VaultTabImportContent(isImporting, exportStatus, ui)(this)
            }

            Spacer(Modifier.height(10.dp))

            // ── INFO: UBICACIÓN DEL BACKUP ─────────────────────────
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("📦", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                // The label is looked up by key for the current ui.langCode instead of being
                // hard-coded.
                Text(
                    getStr("locationBackup", ui.langCode),
                    color = Color.Gray.copy(alpha = 0.7f),
                    fontSize = 11.sp
                )
            }
        }
    }
}
