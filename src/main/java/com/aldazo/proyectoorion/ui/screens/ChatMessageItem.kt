/*
 * Draws one chat message as a column: its attached images first, then its text, then a row with a
 * single small action button. The images and the text are each skipped when empty, so a message
 * with neither still shows the button row.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aldazo.proyectoorion.data.ChatMessage
import com.aldazo.proyectoorion.data.UiStrings

@Composable
internal fun ChatMessageItem(
    message: ChatMessage,
    accent: Color,
    strings: UiStrings,
    context: Context,
) {
    Column {
        if (message.images.isNotEmpty()) {
            Column(
                modifier = Modifier.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each image is drawn on its own, with the message's sender side, the accent color
                // and three localized strings passed in.
                message.images.forEach { img ->
                    ChatMessageImage(
                        image = img,
                        isUser = message.isUser,
                        accent = accent,
                        imageSaved = strings.imageSavedSuccess,
                        imageSaveError = strings.imageSaveError,
                        errorTemplate = strings.errorGeneric,
                    )
                }
            }
        }
        // SelectionContainer lets the user select and copy the message text.
        if (message.text.isNotEmpty()) {
            SelectionContainer {
                Text(
                    text = message.text,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
        // The button sits at the start of the row for user messages and at the end for all others.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = if (message.isUser) Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Keyed on context and message, so the click handler is rebuilt only when one of them
            // changes, not on every recomposition.
            val onMessageAction = remember(context, message) { MessageAction(context, message) }
            IconButton(
                onClick = onMessageAction,
                modifier = Modifier.size(24.dp),
            ) {
                MessageActionIcon(message)
            }
        }
    }
}
