/*
 * Restores a backup from a URI with the chosen mode by delegating to the given backup manager.
 */
package com.aldazo.proyectoorion.ui.screens

import android.net.Uri

import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.RestoreMode
import com.aldazo.proyectoorion.data.RestoreResult

internal fun restoreFromFileResult(
    backupManager: OrionBackupManager,
    uri: Uri,
    mode: RestoreMode
): RestoreResult =
    backupManager.restoreBackup(uri, mode)
