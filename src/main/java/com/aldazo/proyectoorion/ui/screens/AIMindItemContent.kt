/*
 * Builds the content of one lazy-list card that reports whether AI memory is present and lets the
 * user import a file through a launcher the caller registers. Both MutableState values are owned
 * by the caller: isProcessing is only read here to block new imports, and saturnoStatus is shown
 * below the button. Reading their values during composition makes the card recompose when the
 * caller changes them.
 */
package com.aldazo.proyectoorion.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

internal class AIMindItemContent(
    private val viewModel: BrainViewModel,
    private val ui: UiStrings,
    private val saturnoImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val isProcessing: MutableState<Boolean>,
    private val saturnoStatus: MutableState<String>
) {

    /**
     * Declared as a LazyItemScope extension so it can be invoked inside a lazy list's item block;
     * viewModel.hasAIMemory() is evaluated once per Text on each recomposition.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = memorySurface)
        ) {
            Column(
                modifier = Modifier
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🪐", fontSize = 40.sp)
                Spacer(Modifier.height(12.dp))
                // Title and subtitle use the same condition, so with memory present they resolve
                // "saturnoLocked" and "unlockWithKey", otherwise "noSaturnoData" and
                // "importSaturnoToStart", in ui.langCode.
                Text(
                    getStr(if (viewModel.hasAIMemory()) "saturnoLocked" else "noSaturnoData", ui.langCode),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    getStr(if (viewModel.hasAIMemory()) "unlockWithKey" else "importSaturnoToStart", ui.langCode),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
                
                Spacer(Modifier.height(16.dp))
                
                // isProcessing is read when the click happens, not when the card is composed, so a
                // click during processing opens no second picker.
                Surface(
                    onClick = {
                        if (!isProcessing.value) {
                            saturnoImportLauncher.launch(arrayOf("*/*"))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = memoryGreen.copy(alpha = 0.2f)
                ) {
                    AIMindSurfaceContent(ui)()
                }
                
                // Estado de importación
                if (saturnoStatus.value.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        saturnoStatus.value,
                        color = when {
                            // Colour follows the status's first character: "✓ done" is green, "✗
                            // error" is red, and any other text is gray.
                            saturnoStatus.value.startsWith("✓") -> memoryGreen
                            saturnoStatus.value.startsWith("✗") -> memoryRed
                            else -> Color.Gray
                        },
                        fontSize = 12.sp
                    )
                }
            }
        }
    }
}
