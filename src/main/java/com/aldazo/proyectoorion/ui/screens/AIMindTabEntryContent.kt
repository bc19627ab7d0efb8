/*
 * Draws one remembered thought as a row: an icon, its text with an optional short timestamp, and
 * edit and delete buttons. The row never reads the three shared states; it only writes to them.
 * Edit copies the text and index into editingText and editingIndex, delete puts the index into
 * deleteConfirmIndex, and the caller that owns those states reacts.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * realIndex is the only identity this row hands back through editingIndex and deleteConfirmIndex.
 */
class AIMindTabEntryContent(
    private val texto: String,
    private val realIndex: Int,
    private val timestamp: String,
    private val editingText: MutableState<String>,
    private val editingIndex: MutableState<Int>,
    private val deleteConfirmIndex: MutableState<Int>
) {
    @Composable
    operator fun invoke() {
        val txtColor = Color.White
        val subColor = Color.Gray

        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
            Text("💭", fontSize = 12.sp, modifier = Modifier.padding(top = 2.dp))
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the text column the width left after the icon and the two 32 dp
            // buttons, so long text wraps instead of pushing the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text(texto, color = txtColor.copy(0.9f), fontSize = 13.sp, lineHeight = 18.sp)
                if (timestamp.isNotBlank()) {
                    Spacer(Modifier.height(4.dp))
                    // Keeps the first 16 characters and swaps T for a space, so a value shaped
                    // yyyy-MM-ddTHH:mm:ss shows as yyyy-MM-dd HH:mm; shorter strings pass through
                    // whole.
                    Text(timestamp.take(16).replace("T", " "), color = subColor.copy(0.5f), fontSize = 10.sp)
                }
            }
            // Keyed on both captured values, so the lambda is rebuilt when either changes and
            // reused otherwise.
            val onEditAction = remember(texto, realIndex) { editAction(texto, realIndex, editingText, editingIndex) }
            IconButton(onClick = onEditAction, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Edit, null, tint = subColor, modifier = Modifier.size(14.dp))
            }
            // Only the index is captured here, so it alone is the key.
            val onDeleteAction = remember(realIndex) { deleteAction(realIndex, deleteConfirmIndex) }
            IconButton(onClick = onDeleteAction, modifier = Modifier.size(32.dp)) {
                Icon(Icons.Default.Close, null, tint = subColor, modifier = Modifier.size(14.dp))
            }
        }
    }

    // Puts this entry into edit mode with its current text.
    private fun editAction(
        texto: String,
        realIndex: Int,
        editingText: MutableState<String>,
        editingIndex: MutableState<Int>
    ): () -> Unit = {
        editingText.value = texto
        editingIndex.value = realIndex
    }

    // Marks this entry as pending delete confirmation.
    private fun deleteAction(realIndex: Int, deleteConfirmIndex: MutableState<Int>): () -> Unit = {
        deleteConfirmIndex.value = realIndex
    }
}
