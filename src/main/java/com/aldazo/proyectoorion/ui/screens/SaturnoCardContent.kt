/*
 * Draws a card with three equal-width actions for Saturno (export, import, delete) and a status
 * line beneath them. The caller owns the three MutableState values. Export sets isProcessing and
 * saturnoStatus, runs exportFullState on the caller's scope, then writes the outcome back into
 * saturnoStatus. Import goes through the caller's document launcher, and delete only raises
 * showDeleteSaturno for whoever observes it. Export and import are ignored while isProcessing is
 * true, but delete is not.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field comes from the caller, and the MutableState fields are shared with it, so writes
 * here recompose both this card and any other reader.
 */
internal class SaturnoCardContent(
    private val ui: UiStrings,
    private val scope: CoroutineScope,
    private val viewModel: BrainViewModel,
    private val ctx: Context,
    private val saturnoImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isProcessing: MutableState<Boolean>,
    private val saturnoStatus: MutableState<String>,
    private val showDeleteSaturno: MutableState<Boolean>
) {
    /**
     * Declared as an extension on ColumnScope, so it can only be called from inside a Column's
     * content.
     */
    @Composable
    fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Icono Saturno + Titulo (mismo nivel)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(
                    text = "🪐",
                    fontSize = 14.sp
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = getStr("manageSaturno", ui.langCode),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            Spacer(modifier = Modifier.height(10.dp))

            // 3 BOTONES HORIZONTALES COMPACTOS (sin borde)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Generar Saturno en segundo plano (morado, sin borde)
                Surface(
                    onClick = {
                        if (!isProcessing.value) {
                            // The flag is raised in the click handler, before the coroutine
                            // starts, so a second tap arriving before the export begins already
                            // sees it and is ignored.
                            isProcessing.value = true
                            // This placeholder starts with neither ✓ nor ✗, so the status text
                            // below shows it in gray.
                            saturnoStatus.value = "⏳..."
                            scope.launch {
                                try {
                                    // exportFullState is called from a coroutine, so the button
                                    // stays responsive and the status updates after it returns.
                                    viewModel.exportFullState(ctx)
                                    // The leading ✓ is what turns this message green in the status
                                    // colour check.
                                    saturnoStatus.value = "✓ ${ui.exportSuccess}"
                                } catch (e: Exception) {
                                    // Any Exception from the export ends up here.
                                    saturnoStatus.value = ui.exportError
                                } finally {
                                    // Runs after both success and the caught failure, so the
                                    // export and import buttons are re-enabled either way.
                                    isProcessing.value = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    color = memoryPurple.copy(alpha = 0.2f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    SaturnoExportAction(ui)
                }

                // Importar Saturno desde archivo (verde, sin borde)
                Surface(
                    onClick = {
                        if (!isProcessing.value) {
                            saturnoImportLauncher.launch(arrayOf("*/*"))
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    color = memoryGreen.copy(alpha = 0.2f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    SaturnoImportAction(ui)
                }

                // Eliminar Saturno (rojo, sin borde)
                Surface(
                    onClick = { showDeleteSaturno.value = true },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(8.dp),
                    color = memoryRed.copy(alpha = 0.15f),
                    tonalElevation = 0.dp,
                    shadowElevation = 0.dp
                ) {
                    // The click only sets showDeleteSaturno to true; any confirmation and the
                    // deletion itself depend on whoever reads that flag.
                    SaturnoDeleteAction(ui)
                }
            }

            // Status
            if (saturnoStatus.value.isNotBlank()) {
                // Both the spacer and the text sit inside the non-blank check, so an empty or
                // whitespace status adds no gap at all.
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = saturnoStatus.value,
                    color = when {
                        // Colour follows the first character: "✓ …" from a successful export is
                        // green, while "⏳..." is gray. The text from ui.exportError is red only if
                        // it begins with ✗ itself.
                        saturnoStatus.value.startsWith("✓") -> memoryGreen
                        saturnoStatus.value.startsWith("✗") -> memoryRed
                        else -> Color.Gray
                    },
                    fontSize = 11.sp
                )
            }
        }
    }
}
