/*
 * Supplies pieces of the memory screen: its colours, the buttons and icons of the Saturno card and
 * memory rows, and two export routines. exportAll and ObsidianExportJob share the isExporting and
 * exportStatus states with ObsidianExportContent. Each export runs on the IO dispatcher through
 * OrionBackupManager, the result becomes a status line through exportStatusText, and isExporting
 * is cleared in a finally block, so it drops even when the export throws. ObsidianExportContent
 * reads both states to tell an Obsidian export in progress apart from other work.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Upload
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
import com.aldazo.proyectoorion.data.BackupResult
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.data.getOrionDataStrings
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Colores de la pantalla de memoria (los acentos son los de la paleta de O.R.I.O.N.).
internal val memorySurface = Color(0xFF121217)
/**
 * Aliases of the shared palette, so memory screen code uses one set of names; only memorySurface
 * and memoryRed are colours of their own.
 */
internal val memoryCard = orionDarkGrey
internal val memoryGreen = orionGreen
internal val memoryRed = Color(0xFFFF5C5C)
internal val memoryCyan = orionCyan
internal val memoryPurple = orionPurple

/** Contenido del botón "importar" de la tarjeta sin memoria de Saturno. */
internal class AIMindSurfaceContent(private val ui: UiStrings) {
    /**
     * Called like a composable function; the instance holds the strings, so callers pass ui only
     * once when building it.
     */
    @Composable
    operator fun invoke() {
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.FileOpen, null, Modifier.size(18.dp), tint = memoryGreen)
            Spacer(Modifier.width(8.dp))
            Text(ui.importRestore, color = memoryGreen, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
internal fun AIMindTabPlaceholder(strings: UiStrings) {
    Text(strings.mindPlaceholder, color = Color.Gray, fontSize = 13.sp)
}

@Composable
internal fun AIMindTabIcon() {
    Icon(Icons.Default.Add, null, tint = orionBlack, modifier = Modifier.size(22.dp))
}

// Etiquetas de los tres botones de la tarjeta de Saturno: exportar, importar, borrar.
@Composable
private fun SaturnoAction(emoji: String, label: String, color: Color) {
    // Fills the given width, so each label centres inside whatever space its parent gives it.
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(emoji, fontSize = 16.sp)
        Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The three wrappers differ only in emoji, label and colour: purple for export, green for import,
 * red for delete.
 */
@Composable
internal fun SaturnoExportAction(ui: UiStrings) = SaturnoAction("💾", ui.exportBackup, memoryPurple)

@Composable
internal fun SaturnoImportAction(ui: UiStrings) = SaturnoAction("📥", ui.importRestore, memoryGreen)

@Composable
internal fun SaturnoDeleteAction(ui: UiStrings) = SaturnoAction("🗑️", ui.tabDeleteLabel, memoryRed)

/**
 * The edit icon takes the caller's accent, while the delete icon below is always memoryRed.
 */
@Composable
internal fun EditMemoryIcon(ui: UiStrings, accentColor: Color) {
    Icon(Icons.Default.Edit, ui.tabEditLabel, tint = accentColor, modifier = Modifier.size(16.dp))
}

@Composable
internal fun DeleteMemoryIcon(ui: UiStrings) {
    Icon(Icons.Default.Delete, ui.tabDeleteLabel, tint = memoryRed, modifier = Modifier.size(16.dp))
}

/** Fila del botón de exportar a Obsidian; spinner mientras corre la exportación de Obsidian. */
@Composable
internal fun ColumnScope.ObsidianExportContent(obsidianColor: Color, ui: UiStrings, isExporting: MutableState<Boolean>, exportStatus: MutableState<String>) {
    Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        // isExporting alone is also set by exportAll, so the status text must contain the word
        // Obsidian as well, which the creatingObsidian texts do in all eight languages.
        if (isExporting.value && exportStatus.value.contains("Obsidian")) {
            CircularProgressIndicator(Modifier.size(18.dp), color = obsidianColor, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.Upload, null, Modifier.size(18.dp), tint = obsidianColor)
        }
        Spacer(Modifier.width(10.dp))
        // The label comes from MEMORY_TEXTS through getStr, in the language of ui.
        Text(getStr("exportObsidian", ui.langCode), color = obsidianColor, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// Texto de estado de una exportación: la ruta en Descargas o el error.
private fun exportStatusText(result: BackupResult, ui: UiStrings): String = when (result) {
    is BackupResult.Success -> getOrionDataStrings(ui.langCode).exportSuccess.format(result.file.name)
    is BackupResult.Error -> "✗ ${result.message}"
}

/** Exporta memoria, Saturno y conversaciones como vault de Obsidian (zip) y deja el resultado en exportStatus. */
internal fun ObsidianExportJob(
    viewModel: BrainViewModel,
    context: Context,
    ui: UiStrings,
    exportStatus: MutableState<String>,
    isExporting: MutableState<Boolean>
): suspend CoroutineScope.() -> Unit = {
    try {
        // Returned as a suspend lambda for a launch call. It only ever sets isExporting to false,
        // so for the spinner to show, whoever launches it must first set that flag and a status
        // that contains Obsidian.
        val dm = viewModel.dataManager
        // Without a data manager the status becomes exportError and nothing is written; otherwise
        // the vault is built on IO from the current memoryJson and its result becomes the status.
        exportStatus.value = if (dm == null) ui.exportError else exportStatusText(
            withContext(Dispatchers.IO) { OrionBackupManager(context, dm).exportObsidianVault(viewModel.memoryJson) }, ui)
    } finally {
        isExporting.value = false
    }
}

/** Exporta todo (memoria, Saturno, conversaciones con imágenes, legados) a un archivo .orion en Descargas. */
internal fun exportAll(
    ui: UiStrings,
    scope: CoroutineScope,
    isExporting: MutableState<Boolean>,
    exportStatus: MutableState<String>,
    viewModel: BrainViewModel,
    ctx: Context
) {
    // With no data manager it returns before touching either state, so neither the busy flag nor a
    // status appears.
    val dm = viewModel.dataManager ?: return
    // Both states are set before the coroutine starts, so the exporting text shows at once instead
    // of after the IO switch.
    isExporting.value = true
    exportStatus.value = "⏳ " + getOrionDataStrings(ui.langCode).exporting
    // Runs on Main so the state writes after the IO step happen on the UI thread; finally resets
    // the flag even if the export throws.
    scope.launch(Dispatchers.Main) {
        try {
            exportStatus.value = exportStatusText(withContext(Dispatchers.IO) { exportAllBackupResult(OrionBackupManager(ctx, dm), viewModel) }, ui)
        } finally {
            isExporting.value = false
        }
    }
}
