/*
 * Renders one row where the user types a private thought and taps a round cyan button to pass it
 * to BrainViewModel.addAIThought. The text lives in a MutableState handed in by the caller, so the
 * field and the click handler read and write the same value. Because of that shared state,
 * clearing it after a submit also empties the field. The confirmation is a Toast shown through the
 * supplied Context.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

/** Card content with a text field and a button for adding a new private AI thought. */
class AIPrivateMemoryThought(
    private val viewModel: BrainViewModel,
    private val ctx: Context,
    private val newThoughtText: MutableState<String>,
    private val ui: UiStrings,
) {

    /**
     * Declared as a ColumnScope extension, so it can only be called where a Column receiver is in
     * scope.
     */
    @Composable
    fun ColumnScope.invoke() {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A single-line field whose border is hidden until focused and whose container stays
            // transparent, so only the cyan outline marks focus. Its weight of 1f lets it take the
            // row's width left over beside the fixed 42dp button.
            OutlinedTextField(
                value         = newThoughtText.value,
                onValueChange = { newThoughtText.value = it },
                modifier      = Modifier.weight(1f),
                placeholder   = { Text(ui.mindPlaceholder) },
                singleLine    = true,
                shape         = RoundedCornerShape(10.dp),
                colors        = OutlinedTextFieldDefaults.colors(
                    focusedTextColor        = orionText,
                    unfocusedTextColor      = orionText,
                    focusedContainerColor   = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    cursorColor             = orionCyan,
                    focusedBorderColor      = orionCyan,
                    unfocusedBorderColor    = Color.Transparent,
                ),
                textStyle = androidx.compose.material3.LocalTextStyle.current.copy(
                    fontSize   = 14.sp
                )
            )
            Spacer(Modifier.width(10.dp))
            // The handler is kept across recompositions and rebuilt only when viewModel or ctx
            // changes. It reads newThoughtText.value at click time, so the latest typed text is
            // used.
            val onAddThoughtClick = remember(viewModel, ctx) {
                {
                    // Blank or whitespace-only input does nothing: no add, no clearing and no
                    // toast. For example, "   " is ignored, while "  hola " is stored as "hola".
                    if (newThoughtText.value.isNotBlank()) {
                        viewModel.addAIThought(newThoughtText.value.trim())
                        // Clearing the shared state empties the text field as well.
                        newThoughtText.value = ""
                        Toast.makeText(ctx, "Pensamiento añadido ✨", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // clip comes before background so the fill is circular, and before clickable so the
            // touch feedback follows the circle.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(orionCyan)
                    .clickable(onClick = onAddThoughtClick),
                contentAlignment = Alignment.Center
            ) {
                // The contentDescription lets accessibility services announce the button.
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Añadir pensamiento",
                    tint = orionBlack,
                    modifier = Modifier.size(22.dp)
                )
            }
        }
    }
}
