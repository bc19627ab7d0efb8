/*
 * Turns the outcome of an Obsidian import into feedback on screen. On success it writes a
 * multi-line summary into the shared exportStatus state, shows a short toast and asks the view
 * model to reload its data. On error it only writes the message into exportStatus.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.aldazo.proyectoorion.data.RestoreResult
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

internal fun importFromObsidianStatus(
    result: RestoreResult,
    ctx: Context,
    ui: UiStrings,
    viewModel: BrainViewModel,
    exportStatus: MutableState<String>
) {
    when (result) {
        is RestoreResult.Success -> {
            // Count lines are left out when their count is zero or the Saturno flag is false, so 0
            // memories and 2 images yield just the success line plus the images line.
            val stats = buildString {
                append("✓ ${getStr("obsidianImportSuccess", ui.langCode)}")
                if (result.memoriesRestored > 0)
                    append("\n🧠 ${result.memoriesRestored} ${getStr("memories", ui.langCode)}")
                if (result.saturnoRestored)
                    append("\n🪐 Saturno ✓")
                if (result.conversationsRestored > 0)
                    append("\n💬 ${result.conversationsRestored} ${getStr("conversations", ui.langCode)}")
                if (result.imagesRestored > 0)
                    append("\n🖼️ ${result.imagesRestored} ${getStr("images", ui.langCode)}")
            }
            exportStatus.value = stats
            Toast.makeText(ctx, "✓ ${getStr("obsidianImportSuccess", ui.langCode)}", Toast.LENGTH_SHORT).show()
            // The reload comes after the status text is set, and the error branch never calls it.
            viewModel.refreshAllAfterImport()
        }
        is RestoreResult.Error -> {
            // An error replaces any earlier status text with the message and shows no toast.
            exportStatus.value = "✗ ${result.message}"
        }
    }
}
