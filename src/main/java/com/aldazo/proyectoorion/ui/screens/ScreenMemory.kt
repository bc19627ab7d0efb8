/*
 * Builds the memory screen: a tab row over four views, each a private composable chosen by
 * MemoryTab. These are the AI's private memory, the user's saved memories, the backup vault and
 * the stored legacies. The first three tabs re-read their data in remember blocks keyed on
 * viewModel.memoryRevision, and the AI tab also keys on a local revision counter, so a change only
 * shows once one of those keys moves. The Saturno, vault and Obsidian imports start from
 * OpenDocument launchers, do their work on Dispatchers.IO and write a status string back on Main.
 * ConfirmDialog and EditCard are shared by the tabs, and both call the caller's dismiss callback
 * after the action, which is how each tab resets its open state.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.RestoreMode
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.data.getOrionDataStrings
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.vivo.VivoMenuStringsProvider
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accent color passed to the Obsidian item of the vault tab.
 */
private val obsidianColor = Color(0xFF8B6CEF)

/**
 * MEMORY (y la capa showMemory del chat): la mente de Saturno, los datos del usuario, el baúl de
 * copias y el modo legado, en cuatro pestañas; se abre en [initialTab].
 */
@Composable
fun ScreenMemory(
    viewModel: BrainViewModel,
    initialTab: MemoryTab = MemoryTab.AI_MIND,
    activeLegacyId: String? = null,
    onLegacyModeChanged: (String?) -> Unit = {},
) {
    val ui = viewModel.uiStrings
    // Keyed on initialTab: when a caller passes a different initialTab, the selection resets to
    // it. Tab taps change the selection only until that happens.
    var tab by remember(initialTab) { mutableStateOf(initialTab) }
    // The tab row looks this list up by MemoryTab ordinal. It must keep MemoryTab's declaration
    // order and hold one label per entry, or the indexing breaks.
    val labels = listOf(ui.mindTitle, ui.memoryProfileSubtitle, getOrionDataStrings(ui.langCode).myData,
        VivoMenuStringsProvider.getStrings(ui.langCode).legacyTitle)
    // Drawn over the chat: the empty pointerInput keeps its touches from reaching the chat beneath.
    Column(Modifier.fillMaxSize().pointerInput(Unit) {}.background(orionBlack).padding(16.dp)) {
        Text(ui.memoryTitle, color = orionPurple, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(ui.memorySubtitle, color = Color.Gray, fontSize = 12.sp)
        ScrollableTabRow(selectedTabIndex = tab.ordinal, containerColor = orionBlack, contentColor = memoryCyan, edgePadding = 0.dp) {
            MemoryTab.entries.forEach { t -> Tab(selected = tab == t, onClick = { tab = t }, text = { Text(labels[t.ordinal], fontSize = 12.sp) }) }
        }
        Spacer(Modifier.height(12.dp))
        when (tab) {
            MemoryTab.AI_MIND -> AIMindTab(viewModel, ui)
            MemoryTab.USER_DATA -> UserDataTab(viewModel, ui)
            MemoryTab.VAULT -> VaultTab(viewModel, ui)
            MemoryTab.LEGACY -> LegacyTab(ui, activeLegacyId, onLegacyModeChanged)
        }
    }
}

// ── diálogos comunes ────────────────────────────────────────────────────

@Composable
private fun ConfirmDialog(title: String, text: String, confirm: String, cancel: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm runs onConfirm and then onDismiss, so the caller's dismiss lambda, which clears its
    // index or flag, also closes the dialog after the action. Cancel and tapping outside call only
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = memoryCard,
        title = { Text(title, color = orionText) },
        text = { Text(text, color = Color.Gray) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(confirm, color = memoryRed) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancel, color = Color.Gray) } },
    )
}

/** Edición de un texto, en la lista; guardarlo vacío lo borra. */
@Composable
private fun EditCard(title: String, desc: String, text: MutableState<String>, ui: UiStrings, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The text state belongs to the caller, which fills it before showing the card. Save passes
    // the trimmed value to onSave and then closes through onDismiss, so handling blank text is up
    // to onSave.
    Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = memoryCard)) {
        Column(Modifier.padding(12.dp)) {
            Text(title, color = orionText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(desc, color = Color.Gray, fontSize = 12.sp)
            OutlinedTextField(value = text.value, onValueChange = { text.value = it }, modifier = Modifier.fillMaxWidth())
            Row {
                TextButton(onClick = { onSave(text.value.trim()); onDismiss() }) { Text(ui.save, color = memoryCyan) }
                TextButton(onClick = onDismiss) { Text(ui.cancel, color = Color.Gray) }
            }
        }
    }
}

/**
 * Shows a short toast; the tabs use it to confirm adds, edits and deletes.
 */
private fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

// ── AI_MIND: la memoria privada de Saturno ──────────────────────────────

/** Una lista de Saturno con sus operaciones y sus estados de edición/borrado. */
private class MindSection(
    val title: String,
    val entries: List<Pair<String, String>>,
    val edit: (Int, String) -> Boolean,
    val delete: (Int) -> Boolean,
)

/**
 * Per-section UI state. A value of -1 in editingIndex or deleteConfirmIndex means nothing is open.
 * A value of 0 or more is the index of the entry the edit card or the delete dialog acts on.
 */
private class EntryStates {
    val editingText = mutableStateOf("")
    val editingIndex = mutableStateOf(-1)
    val deleteConfirmIndex = mutableStateOf(-1)
}

/** Importa un archivo de Saturno: JSON v3 (con "meta") tal cual, o v1 ({"memorias": [...]}) como pensamientos. */
private fun importSaturnoFile(ctx: Context, uri: Uri, ui: UiStrings): String {
    // Any read failure, including a null stream from the resolver tripping the !!, returns the
    // read-error string without touching the memory.
    val text = try {
        ctx.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
    } catch (e: Exception) { return ui.importFromFileReadError }
    val saturno = AIPrivateMemory(ctx)
    // The text must parse as a JSON object either way. A file with "meta" is saved re-serialized,
    // and anything else goes to the v1 importer as raw text. A parse error, or a false result from
    // either call, gives the import-error string.
    val ok = try {
        val json = JSONObject(text)
        if (json.has("meta")) saturno.guardarMemoria(json.toString()) else saturno.importarDesdeV1(text)
    } catch (e: Exception) { false }
    return if (ok) ui.importFromFileSuccess else ui.importFromFileError
}

/**
 * Every change made here bumps revision, which together with viewModel.memoryRevision keys the
 * reads of hasMemory, info and sections.
 */
@Composable
private fun AIMindTab(viewModel: BrainViewModel, ui: UiStrings) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // A single AIPrivateMemory is kept across recompositions, and the section lambdas below bind
    // its methods.
    val saturno = remember { AIPrivateMemory(ctx) }
    val revision = remember { mutableStateOf(0) }
    val isProcessing = remember { mutableStateOf(false) }
    val saturnoStatus = remember { mutableStateOf("") }
    val showDeleteSaturno = remember { mutableStateOf(false) }
    val newThoughtText = remember { mutableStateOf("") }
    // One EntryStates per possible section, matched by position to the four sections built below.
    val states = remember { List(4) { EntryStates() } }
    val listState = rememberLazyListState()
    val key = revision.value to viewModel.memoryRevision
    val hasMemory = remember(key) { viewModel.hasAIMemory() }
    val info = remember(key) { viewModel.getSaturnoMemoryInfo() }
    // Sin archivo no se lee nada: leerMemoria lo crearía.
    val sections = remember(key) {
        if (!hasMemory) emptyList() else listOf(
            MindSection("💭 ${ui.thoughtPlural}", saturno.obtenerPensamientos(), saturno::editarPensamiento, saturno::borrarPensamiento),
            MindSection("🔮 ${ui.tabReflections}", saturno.obtenerReflexiones(), saturno::editarReflexion, saturno::borrarReflexion),
            MindSection("🧬 ${ui.tabLineage}", saturno.obtenerLinaje(), saturno::editarLinaje, saturno::borrarLinaje),
            MindSection("❓ ${ui.tabQuestions}", saturno.obtenerPreguntasHeredadas(), saturno::editarPregunta, saturno::borrarPregunta),
        )
    }
    val saturnoImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            isProcessing.value = true
            scope.launch(Dispatchers.Main) {
                // The file is read and imported on IO. The status and the revision bump happen
                // back on Main, and the bump reloads the memory shown.
                saturnoStatus.value = withContext(Dispatchers.IO) { importSaturnoFile(ctx, uri, ui) }
                isProcessing.value = false
                revision.value++
            }
        }
    }
    // Posición de cada título de sección en la lista (cabecera, tarjeta, [sin memoria], añadir pensamiento, [edición]).
    val editing = states.take(sections.size).count { it.editingIndex.value >= 0 }
    // Each section takes one title item plus its entries. Example: with memory, no open edit card,
    // 5 thoughts and 2 reflections, sectionStart begins [3, 9, 12, …].
    val sectionStart = sections.runningFold((if (hasMemory) 3 else 4) + editing) { index, section -> index + 1 + section.entries.size }

    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column {
                if (info != null) {
                    Text("🪐 ${info.nombre} · v${info.version} · #${info.instancia}", color = memoryPurple, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text("${info.pensamientos} ${ui.thoughtPlural} · ${info.reflexiones} ${ui.tabReflections} · ${info.linaje} ${ui.tabLineage} · ${info.preguntas} ${ui.tabQuestions}",
                        color = Color.Gray, fontSize = 11.sp)
                    Row {
                        // The jump buttons scroll to the lineage and questions title indices,
                        // which are elements 2 and 3 of sectionStart.
                        TextButton(onClick = { scope.launch { with(ScrollToLinajeItem(listState, sectionStart[2])) { invoke() } } }) { Text("🧬 ${ui.tabLineage}", color = memoryCyan, fontSize = 12.sp) }
                        TextButton(onClick = { scope.launch { with(ScrollToPreguntasItem(listState, sectionStart[3])) { invoke() } } }) { Text("❓ ${ui.tabQuestions}", color = memoryCyan, fontSize = 12.sp) }
                    }
                } else {
                    Text(ui.mindSubtitle, color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
        item {
            Card(shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = memoryCard)) {
                with(SaturnoCardContent(ui, scope, viewModel, ctx, saturnoImportLauncher, isProcessing, saturnoStatus, showDeleteSaturno)) { invoke() }
            }
        }
        // Shown only when there is no memory file, which is why the title offset is 4 instead of 3
        // in that case.
        if (!hasMemory) item {
            with(AIMindItemContent(viewModel, ui, saturnoImportLauncher, isProcessing, saturnoStatus)) { invoke() }
        }
        item { AIMindTabItemContent(memoryPurple, viewModel, ctx, newThoughtText, ui) }
        sections.forEachIndexed { s, section ->
            val st = states[s]
            // An open edit card appears above all sections and captures its index when composed. A
            // blank save deletes that entry instead of editing it.
            if (st.editingIndex.value >= 0) item {
                val index = st.editingIndex.value
                EditCard(ui.tabEditLabel, ui.editMemoryDesc, st.editingText, ui, { st.editingIndex.value = -1 }) { text ->
                    if (text.isBlank()) section.delete(index) else section.edit(index, text)
                    // Bumping revision rebuilds sections from the file, so the indices match the
                    // new lists.
                    revision.value++
                }
            }
        }
        sections.forEachIndexed { s, section ->
            item { Text(section.title, color = memoryCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            items(section.entries.size) { i ->
                val (texto, timestamp) = section.entries[i]
                Surface(shape = RoundedCornerShape(10.dp), color = memorySurface) {
                    AIMindTabEntryContent(texto, i, timestamp, states[s].editingText, states[s].editingIndex, states[s].deleteConfirmIndex)()
                }
            }
        }
    }

    // Delete dialogs are drawn outside the list, one for each section with a pending index.
    // Confirming deletes that index and bumps revision, then ConfirmDialog resets the index to -1.
    sections.forEachIndexed { s, section ->
        val st = states[s]
        if (st.deleteConfirmIndex.value >= 0) {
            val index = st.deleteConfirmIndex.value
            ConfirmDialog(ui.forgetThis, ui.forgetWarn, ui.deleteConfirm, ui.cancel, { st.deleteConfirmIndex.value = -1 }) {
                section.delete(index)
                revision.value++
            }
        }
    }
    // Wiping the whole mind clears the status text and bumps revision, so hasMemory, info and
    // sections are read again.
    if (showDeleteSaturno.value) {
        ConfirmDialog(
            ui.deleteMindTitle,
            listOf(ui.deleteMindWarning, ui.deleteMindBullet1, ui.deleteMindBullet2, ui.deleteMindBullet3, ui.deleteMindBullet4,
                ui.deleteMindWarningDetail, ui.deleteMindKeepInfo).joinToString("\n"),
            ui.deleteMindConfirmBtn, ui.cancel, { showDeleteSaturno.value = false }
        ) {
            saturno.borrarTodo()
            saturnoStatus.value = ""
            toast(ctx, ui.deleteMindSuccess)
            revision.value++
        }
    }
}

// ── USER_DATA: lo que la app sabe del usuario ───────────────────────────

@Composable
private fun UserDataTab(viewModel: BrainViewModel, ui: UiStrings) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is re-read only when viewModel.memoryRevision changes. Every add, edit and delete
    // saves a whole new list through setUserMemories, built from this snapshot.
    val memorias = remember(viewModel.memoryRevision) { viewModel.getUserMemories() }
    val editText = remember { mutableStateOf("") }
    val itemToEdit = remember { mutableStateOf(-1) }
    val itemToDelete = remember { mutableStateOf(-1) }
    val newMemory = remember { mutableStateOf("") }
    val pendingImportUri = remember { mutableStateOf<Uri?>(null) }
    val memoryStatus = remember { mutableStateOf("") }
    val isProcessing = remember { mutableStateOf(false) }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && !isProcessing.value) {
            // The isProcessing check drops a second pick while an import runs. The URI and the
            // flag are set before the coroutine starts and are handed to UserDataImportAction.
            pendingImportUri.value = uri
            isProcessing.value = true
            scope.launch(Dispatchers.Main) { UserDataImportAction(viewModel, ui, ctx, pendingImportUri, memoryStatus, isProcessing).run(this) }
        }
    }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column {
                Text(ui.memoryProfileBody, color = memoryCyan, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(ui.memoryProfileWhatIsDesc, color = Color.Gray, fontSize = 11.sp)
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(value = newMemory.value, onValueChange = { newMemory.value = it }, modifier = Modifier.weight(1f),
                    placeholder = { Text(ui.addMemoryPlaceholder, color = Color.Gray, fontSize = 13.sp) }, singleLine = true)
                TextButton(onClick = {
                    if (newMemory.value.isNotBlank()) {
                        // Appends the trimmed text to the current snapshot: [a, b] plus " c "
                        // saves [a, b, c].
                        viewModel.setUserMemories(memorias + newMemory.value.trim())
                        newMemory.value = ""
                        toast(ctx, ui.memoryAdded)
                    }
                }) { Text(ui.addMemory, color = memoryCyan, fontSize = 12.sp) }
            }
        }
        item {
            Column {
                // Offering both JSON and any type lets files without a JSON type still be picked.
                // The picker does not open while an import is running.
                TextButton(onClick = { if (!isProcessing.value) importLauncher.launch(arrayOf("application/json", "*/*")) }) {
                    Text("📥 ${ui.import}", color = memoryGreen, fontSize = 13.sp)
                }
                if (memoryStatus.value.isNotBlank()) {
                    // A status starting with "✓" is shown as success; any other text is shown as
                    // an error.
                    Text(memoryStatus.value, color = if (memoryStatus.value.startsWith("✓")) memoryGreen else memoryRed, fontSize = 12.sp)
                }
            }
        }
        if (itemToEdit.value >= 0) item {
            val index = itemToEdit.value
            // A blank save removes the entry, and otherwise the entry is replaced in a copy. With
            // [a, b, c] and index 1, a blank save gives [a, c] and "x" gives [a, x, c].
            EditCard(ui.editMemory, ui.editMemoryDesc, editText, ui, { itemToEdit.value = -1 }) { text ->
                viewModel.setUserMemories(if (text.isBlank()) memorias.filterIndexed { j, _ -> j != index } else memorias.toMutableList().also { it[index] = text })
                toast(ctx, if (text.isBlank()) ui.memoryDeleted else ui.memoryUpdated)
            }
        }
        // Shows the empty-state item when there are no memories, or one row per memory otherwise.
        if (memorias.isEmpty()) item { UserDataEmptyItem(ui)(this) }
        else items(memorias.size) { i -> UserDataTabItem(memorias, i, editText, itemToEdit, memoryCyan, itemToDelete) }
    }

    if (itemToDelete.value >= 0) {
        val index = itemToDelete.value
        // Confirming saves the list without that index, then ConfirmDialog clears itemToDelete.
        ConfirmDialog(ui.forgetThis, ui.forgetWarn, ui.deleteConfirm, ui.cancel, { itemToDelete.value = -1 }) {
            viewModel.setUserMemories(memorias.filterIndexed { j, _ -> j != index })
            toast(ctx, ui.memoryDeleted)
        }
    }
}

// ── VAULT: copias de seguridad, Obsidian, datos guardados ───────────────

@Composable
private fun VaultTab(viewModel: BrainViewModel, ui: UiStrings) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val texts = getOrionDataStrings(ui.langCode)
    // Without a dataManager the tab renders nothing, because everything below needs it to build an
    // OrionBackupManager.
    val dm = viewModel.dataManager ?: return
    val isExporting = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    val exportStatus = remember { mutableStateOf("") }
    val pendingRestoreUri = remember { mutableStateOf<Uri?>(null) }
    val showDeleteAll = remember { mutableStateOf(false) }
    // Counts are recomputed when memoryRevision or the status text changes. For example, the "⏳"
    // message at the start of an import or the message after a delete-all refreshes them.
    val stats = remember(viewModel.memoryRevision, exportStatus.value) { OrionBackupManager(ctx, dm).getStats() }

    // This launcher only stores the picked file; the merge/replace dialog below starts the
    // restore.
    val importFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) pendingRestoreUri.value = uri
    }
    val importObsidianLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            isImporting.value = true
            exportStatus.value = "⏳ " + getStr("importObsidian", ui.langCode) + "..."
            scope.launch(Dispatchers.Main) {
                // Obsidian imports always use MERGE. The import runs on IO, and the status is
                // written back on Main before isImporting clears.
                val result = withContext(Dispatchers.IO) { importFromObsidianResult(ctx, dm, uri, RestoreMode.MERGE) }
                importFromObsidianStatus(result, ctx, ui, viewModel, exportStatus)
                isImporting.value = false
            }
        }
    }
    // Shared by both buttons of the restore dialog: it marks the tab as importing, shows a pending
    // status, restores on IO with a new OrionBackupManager, then reports on Main.
    fun restore(uri: Uri, mode: RestoreMode) {
        isImporting.value = true
        exportStatus.value = "⏳ " + texts.importing
        scope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) { restoreFromFileResult(OrionBackupManager(ctx, dm), uri, mode) }
            restoreFromFileStatus(result, ui, ctx, viewModel, exportStatus)
            isImporting.value = false
        }
    }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = memorySurface)) {
                with(VaultTabContent(ui, scope, viewModel, ctx, importFileLauncher, isExporting, isImporting, exportStatus)) { invoke() }
            }
        }
        if (exportStatus.value.isNotBlank()) item {
            // "✓" statuses show green, "✗" statuses show red, and anything else, such as the "⏳"
            // progress text, shows gray.
            Text(exportStatus.value, fontSize = 12.sp, color = when {
                exportStatus.value.startsWith("✓") -> memoryGreen
                exportStatus.value.startsWith("✗") -> memoryRed
                else -> Color.Gray
            })
        }
        item { VaultTabObsidianItem(obsidianColor, ui, scope, viewModel, ctx, importObsidianLauncher, isExporting, isImporting, exportStatus)(this) }
        item {
            Column {
                Text("💬 ${texts.conversationsLabel}: ${stats.conversationCount}", color = orionText, fontSize = 12.sp)
                Text("🖼️ ${texts.imagesLabel}: ${stats.imageCount}", color = orionText, fontSize = 12.sp)
                Text("🧠 ${texts.memoriesLabel}: ${stats.memoryCount}", color = orionText, fontSize = 12.sp)
                Text("🪐 ${texts.saturnoLabel}: ${if (stats.hasSaturno) texts.yes else texts.no}", color = orionText, fontSize = 12.sp)
            }
        }
        item {
            Column {
                Text(texts.dangerZone, color = memoryRed, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                // Ignored while an export or import is running.
                TextButton(onClick = { if (!isExporting.value && !isImporting.value) showDeleteAll.value = true }) {
                    Text("🗑️ ${texts.deleteAll}", color = memoryRed, fontSize = 13.sp)
                }
                Text(texts.deleteAllDesc, color = Color.Gray, fontSize = 11.sp)
            }
        }
    }

    // Shown while a URI is pending: the confirm button merges, the dismiss button replaces, and
    // tapping outside drops the URI without restoring. Both buttons clear the URI first, so the
    // dialog closes before the restore starts.
    pendingRestoreUri.value?.let { uri ->
        AlertDialog(
            onDismissRequest = { pendingRestoreUri.value = null },
            containerColor = memoryCard,
            title = { Text(texts.importDialogTitle, color = orionText) },
            text = {
                Column {
                    Text("${texts.mergeOption}: ${texts.mergeDesc}", color = Color.Gray, fontSize = 12.sp)
                    Text("${texts.replaceOption}: ${texts.replaceDesc}", color = Color.Gray, fontSize = 12.sp)
                }
            },
            confirmButton = { TextButton(onClick = { pendingRestoreUri.value = null; restore(uri, RestoreMode.MERGE) }) { Text(texts.mergeOption, color = memoryGreen) } },
            dismissButton = { TextButton(onClick = { pendingRestoreUri.value = null; restore(uri, RestoreMode.REPLACE) }) { Text(texts.replaceOption, color = memoryRed) } },
        )
    }
    if (showDeleteAll.value) {
        // Deletes everything, sets the success status, then asks the view model to reload through
        // refreshAllAfterImport. The new status text also recomputes stats.
        ConfirmDialog(texts.deleteConfirmTitle, texts.deleteConfirmMessage, texts.deleteConfirm, texts.deleteCancel, { showDeleteAll.value = false }) {
            OrionBackupManager(ctx, dm).deleteAll()
            exportStatus.value = texts.deleteSuccess
            viewModel.refreshAllAfterImport()
        }
    }
}

// ── LEGACY: el modo legado ──────────────────────────────────────────────

/** Los legados guardados por LegacyEngine (prefs orion_legacy/legacies); se saltan las entradas ilegibles. */
private fun readLegacies(ctx: Context): List<SimpleLegacy> {
    // Missing or malformed JSON in the preferences gives an empty list rather than an error.
    val arr = try { JSONArray(ctx.getSharedPreferences("orion_legacy", Context.MODE_PRIVATE).getString("legacies", "[]")) } catch (e: Exception) { JSONArray() }
    // Each entry needs id, name and a type naming a LegacyType constant. A missing field or an
    // unknown type drops only that entry, while relationship is optional.
    return (0 until arr.length()).mapNotNull { i ->
        try {
            arr.getJSONObject(i).let {
                SimpleLegacy(it.getString("id"), it.getString("name"), it.optString("relationship"), LegacyEngine.LegacyType.valueOf(it.getString("type")))
            }
        } catch (e: Exception) { null }
    }
}

/**
 * Legacies are read once, when the tab is first composed, and are not keyed on memoryRevision. The
 * selection starts from activeLegacyId and resets when the caller passes a new one.
 */
@Composable
private fun LegacyTab(ui: UiStrings, activeLegacyId: String?, onLegacyModeChanged: (String?) -> Unit) {
    val ctx = LocalContext.current
    val legacies = remember { readLegacies(ctx) }
    val selectedLegacyId = remember(activeLegacyId) { mutableStateOf(activeLegacyId) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected legacy, if it is still in the list, is shown first through
        // LegacyItemContent, which also gets the callback and the selection state.
        legacies.firstOrNull { it.id == selectedLegacyId.value }?.let { active ->
            item { LegacyItemContent(active, ui, onLegacyModeChanged, selectedLegacyId) }
        }
        if (legacies.isEmpty()) item { Text(getLegacyStr("noLegacies", ui.langCode), color = Color.Gray, fontSize = 13.sp) }
        items(legacies.size) { i ->
            val legacy = legacies[i]
            // A tap selects the legacy locally and reports its id to the caller, and the selected
            // card gets a faint green tint.
            Surface(
                onClick = { selectedLegacyId.value = legacy.id; onLegacyModeChanged(legacy.id) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = if (legacy.id == selectedLegacyId.value) memoryGreen.copy(alpha = 0.1f) else memorySurface,
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text("🕯️ ${legacy.name}", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(legacy.relationship, color = Color.Gray, fontSize = 12.sp)
                }
            }
        }
    }
}
