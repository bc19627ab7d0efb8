/*
 * Runs an Obsidian import for the given URI and restore mode and returns its result without
 * changing the UI.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri

import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.RestoreMode
import com.aldazo.proyectoorion.data.RestoreResult

/**
 * Builds a new OrionBackupManager from the context and data manager on each call, unlike the
 * restore and export helpers, which take an existing manager.
 */
internal fun importFromObsidianResult(
    ctx: Context,
    dataManager: DataManager,
    uri: Uri,
    mode: RestoreMode
): RestoreResult =
    OrionBackupManager(ctx, dataManager).importFromObsidian(uri, mode)
