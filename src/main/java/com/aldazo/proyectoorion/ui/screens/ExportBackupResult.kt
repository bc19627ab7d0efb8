/*
 * Builds an OrionBackupManager from the context and data manager and returns its exportSaturno
 * result.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import com.aldazo.proyectoorion.data.BackupResult
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.OrionBackupManager

internal fun exportBackupResult(context: Context, dataManager: DataManager): BackupResult =
    OrionBackupManager(context, dataManager).exportSaturno()
