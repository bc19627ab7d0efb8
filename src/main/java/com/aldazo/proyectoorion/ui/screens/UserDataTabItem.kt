/*
 * Draws one entry of a string list as a rounded row: the text of entry i, cut to two lines,
 * followed by edit and delete icon buttons. The buttons never change the list themselves. They
 * only write into MutableState holders owned by the caller, and the caller reacts to those values.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * i must be a valid index into memorias, or both the text and the edit click throw. The index i is
 * what gets written to itemToEdit and itemToDelete.
 */
@Composable
internal fun LazyItemScope.UserDataTabItem(
    memorias: List<String>,
    i: Int,
    editText: MutableState<String>,
    itemToEdit: MutableState<Int>,
    accentColor: Color,
    itemToDelete: MutableState<Int>
) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = memorySurface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text only the width left after the two fixed 32dp buttons. Long
            // entries therefore wrap to two lines and end in an ellipsis instead of pushing the
            // buttons out of the row.
            Text(
                memorias[i],
                modifier = Modifier.weight(1f),
                color = Color.White.copy(alpha = 0.9f),
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )

            // Botones de editar y borrar
            Row(verticalAlignment = Alignment.Top) {
                // The edit button copies the current text of entry i into editText and sets
                // itemToEdit to i. The caller gets both the starting text and the position to
                // write it back to.
                IconButton(
                    onClick = { editText.value = memorias[i]; itemToEdit.value = i },
                    modifier = Modifier.size(32.dp) // Tamaño fijo
                ) {
                    Icon(Icons.Default.Edit, null, tint = accentColor, modifier = Modifier.size(18.dp))
                }
                // The delete button only records i in itemToDelete; removing the entry is left to
                // whoever observes that state.
                IconButton(
                    onClick = { itemToDelete.value = i },
                    modifier = Modifier.size(32.dp) // Tamaño fijo
                ) {
                    Icon(Icons.Default.Delete, null, tint = Color(0xFFFF8181), modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}
