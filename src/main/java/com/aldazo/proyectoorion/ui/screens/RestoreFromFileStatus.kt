/*
 * Turns the outcome of a backup restore into feedback on screen. It follows the same pattern as
 * the Obsidian status handler: on success it writes a summary into exportStatus, shows a toast and
 * calls refreshAllAfterImport. On error it only writes the message.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.aldazo.proyectoorion.data.RestoreResult
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

internal fun restoreFromFileStatus(
    result: RestoreResult,
    ui: UiStrings,
    ctx: Context,
    viewModel: BrainViewModel,
    exportStatus: MutableState<String>
) {
    when (result) {
        is RestoreResult.Success -> {
            // Conversations, images and memories always get a line, even at zero, while Saturno
            // and legacies appear only when set or above zero.
            exportStatus.value = "✓ ${getStr("restoreSuccess", ui.langCode)}" +
                "\n💬 ${result.conversationsRestored} ${getStr("conversations", ui.langCode)}" +
                "\n🖼️ ${result.imagesRestored} ${getStr("images", ui.langCode)}" +
                "\n🧠 ${result.memoriesRestored} ${getStr("memories", ui.langCode)}" +
                (if (result.saturnoRestored) "\n🪐 Saturno ✓" else "") +
                (if (result.legaciesRestored > 0) "\n🕯️ ${result.legaciesRestored} ${getStr("legacies", ui.langCode)}" else "")
            // The toast text uses the restoreComplete key, while the status text uses
            // restoreSuccess.
            Toast.makeText(ctx, "✓ ${getStr("restoreComplete", ui.langCode)}", Toast.LENGTH_SHORT).show()
            viewModel.refreshAllAfterImport()
        }
        is RestoreResult.Error -> { exportStatus.value = "✗ ${result.message}" }
    }
}
