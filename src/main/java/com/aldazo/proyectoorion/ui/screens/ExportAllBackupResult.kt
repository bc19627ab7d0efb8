/*
 * Exports a backup built from the view model's memory JSON through the given backup manager,
 * passing true as the second argument.
 */
package com.aldazo.proyectoorion.ui.screens

import com.aldazo.proyectoorion.data.BackupResult
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

internal fun exportAllBackupResult(
    backupManager: OrionBackupManager,
    viewModel: BrainViewModel
): BackupResult =
    backupManager.createBackup(viewModel.memoryJson, true)
