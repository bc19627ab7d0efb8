/*
 * Renders a lazy-list row where the user types a thought and submits it to the view model. The
 * text lives in a caller-owned MutableState, so typing writes straight into it. The send button
 * passes the trimmed text to addAIThought, clears the state and shows a brief toast. Because it is
 * a LazyItemScope extension, it can only be called inside a lazy list's item block.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

/**
 * The LazyItemScope receiver lets this be placed directly as a list item; accentColor drives the
 * cursor, the focused border and the button fill.
 */
@Composable
internal fun LazyItemScope.AIMindTabItemContent(
    accentColor: Color,
    viewModel: BrainViewModel,
    context: Context,
    newThoughtText: MutableState<String>,
    strings: UiStrings,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = memoryCard,
        ),
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the field all the row width left after the 8dp spacer and the 44dp
            // button, and singleLine keeps the row height steady.
            OutlinedTextField(
                value = newThoughtText.value,
                onValueChange = { newThoughtText.value = it },
                modifier = Modifier.weight(1f),
                placeholder = { AIMindTabPlaceholder(strings) },
                shape = RoundedCornerShape(10.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = orionText,
                    unfocusedTextColor = orionText,
                    cursorColor = accentColor,
                    focusedBorderColor = accentColor,
                    unfocusedBorderColor = Color.Transparent,
                ),
                singleLine = true,
            )
            Spacer(Modifier.width(8.dp))
            // Whitespace-only input such as "   " fails isNotBlank, so nothing is sent, cleared or
            // toasted.
            IconButton(
                onClick = {
                    if (newThoughtText.value.isNotBlank()) {
                        viewModel.addAIThought(newThoughtText.value.trim())
                        // Clearing after the call empties the field for the next thought, and the
                        // caller sees the empty value too because the state is shared.
                        newThoughtText.value = ""
                        Toast.makeText(context, "✨", Toast.LENGTH_SHORT).show()
                    }
                },
                modifier = Modifier.size(44.dp).background(accentColor, CircleShape),
            ) {
                AIMindTabIcon()
            }
        }
    }
}
