/*
 * Imports user memories from the URI held in pendingImportUri, merging them into existing data,
 * and reports the outcome through shared Compose state. run reads the URI and passes it to
 * OrionBackupManager on the IO dispatcher. It then writes memoryStatus and clears the isProcessing
 * and pendingImportUri state.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.RestoreMode
import com.aldazo.proyectoorion.data.RestoreResult
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class UserDataImportAction(
    private val viewModel: BrainViewModel,
    private val ui: UiStrings,
    private val ctx: Context,
    private val pendingImportUri: MutableState<Uri?>,
    private val memoryStatus: MutableState<String>,
    private val isProcessing: MutableState<Boolean>,
) {
    suspend fun run(scope: CoroutineScope) {
        // With no data manager nothing is imported, but both flags are still reset so the UI
        // leaves its busy state.
        val dm = viewModel.dataManager ?: run { isProcessing.value = false; pendingImportUri.value = null; return }
        // Reading the backup file happens off the main thread, and state is written only after it
        // returns.
        val result = withContext(Dispatchers.IO) {
            val backupMgr = OrionBackupManager(ctx, dm)
            backupMgr.importUserMemory(pendingImportUri.value!!, RestoreMode.MERGE)
        }
        when (result) {
            is RestoreResult.Success -> {
                // For example, 12 restored memories set the status to "✓ 12" followed by the
                // localized memories label.
                memoryStatus.value = "✓ ${result.memoriesRestored} ${getStr("memories",ui.langCode)}"
                viewModel.refreshUserMemory()
                android.widget.Toast.makeText(ctx, "✓ ${getStr("memoryImported",ui.langCode)}", android.widget.Toast.LENGTH_SHORT).show()
            }
            is RestoreResult.Error -> memoryStatus.value = "✗ ${result.message}"
        }
        // This runs after both success and error, so the pending request is cleared either way.
        isProcessing.value = false; pendingImportUri.value = null
    }
}
