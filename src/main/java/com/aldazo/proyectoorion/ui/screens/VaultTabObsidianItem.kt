/*
 * Draws one lazy-list card that starts an Obsidian vault export or opens a file picker for an
 * import. The class keeps no state of its own: isExporting, isImporting and exportStatus are
 * MutableState holders supplied by the caller and shared with ObsidianExportContent,
 * VaultImportRow and the export job. Export sets those flags, writes a status line and launches
 * ObsidianExportJob. Import only launches the picker; the picked Uri goes to whatever callback the
 * caller attached to the launcher.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every collaborator arrives through the constructor, so recomposition reads the caller's current
 * state, not a copy.
 */
class VaultTabObsidianItem(
    private val obsidianColor: Color,
    private val ui: UiStrings,
    private val scope: CoroutineScope,
    private val viewModel: BrainViewModel,
    private val context: Context,
    private val importObsidianLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isExporting: MutableState<Boolean>,
    private val isImporting: MutableState<Boolean>,
    private val exportStatus: MutableState<String>
) {

  /**
   * The operator form lets an instance be called like a function with the enclosing LazyItemScope.
   */
  @Composable
  operator fun invoke(itemScope: LazyItemScope) {
    // The outer card uses 0.05 and 0.25 alpha tints, the export button 0.18 and the import button
    // 0.1, all from the same obsidianColor.
    Card(colors =
        CardDefaults.cardColors(containerColor = obsidianColor.copy(alpha = 0.05f)), shape
        = RoundedCornerShape(16.dp), border = BorderStroke(width = 1.dp, color =
        obsidianColor.copy(alpha = 0.25f)), content = {
      Column(modifier = Modifier.padding(16.dp), verticalArrangement =
          Arrangement.Top, horizontalAlignment = Alignment.Start, content = {
        Text(text = getStr("obsidianDesc", ui.langCode), color = Color.Gray,
            fontSize = 12.sp)
        Spacer(modifier = Modifier.height(12.dp))
        // Export and import are both ignored while either one is still running
        Card(onClick = {
          if (!isExporting.value && !isImporting.value) {
            // The flag is raised before the job starts, so a second tap falls through the guard
            // above.
            isExporting.value = true
            // The status text is the localized creatingObsidian string, with an hourglass prefix
            // and a trailing ellipsis.
            exportStatus.value = "\u23f3 " + getStr("creatingObsidian", ui.langCode) + "..."
            // The job gets the same exportStatus and isExporting holders, so its updates reach the
            // rows drawn here.
            scope.launch(Dispatchers.Main, block = ObsidianExportJob(viewModel, context, ui, exportStatus,
                isExporting))
          }
        }, shape
            = RoundedCornerShape(10.dp), colors =
            CardDefaults.cardColors(containerColor =
            obsidianColor.copy(alpha = 0.18f)), content = {
              ObsidianExportContent(obsidianColor, ui, isExporting,
                  exportStatus)
            }
        )
        Spacer(modifier = Modifier.height(8.dp))
        Card(onClick = {
          if (!isExporting.value && !isImporting.value) {
            // The picker offers zip first but accepts any type; the result is a nullable Uri, null
            // when the user cancels.
            importObsidianLauncher.launch(arrayOf("application/zip", "*/*"))
          }
        }, shape
            = RoundedCornerShape(10.dp), colors =
            CardDefaults.cardColors(containerColor =
            obsidianColor.copy(alpha = 0.1f)), content = {
              VaultImportRow(obsidianColor, ui, isImporting,
                  exportStatus)
            }
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = getStr("obsidianInfo", ui.langCode),
            color = Color.Gray.copy(alpha = 0.6f), fontSize = 10.sp, lineHeight =
            14.sp)
      })
    })
  }
}
