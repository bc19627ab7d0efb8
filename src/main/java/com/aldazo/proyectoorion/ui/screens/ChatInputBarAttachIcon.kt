/*
 * Draws the toggle icon for the attach menu at 26dp. It shows a plus while the menu is closed and
 * a close mark while it is open. Both the glyph and the tint follow the single showAttachMenu
 * flag, so the caller only needs to flip that flag.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.aldazo.proyectoorion.data.UiStrings

@Composable
internal fun AttachIcon(showAttachMenu: Boolean, ui: UiStrings, ac: Color) {
    // The content description stays ui.attachFileTitle in both states; only the tint signals open (ac)
    // versus closed (gray).
    Icon(
        imageVector = if (showAttachMenu) Icons.Default.Close else Icons.Default.Add,
        contentDescription = ui.attachFileTitle,
        modifier = Modifier.size(26.dp),
        tint = if (showAttachMenu) ac else Color.Gray
    )
}
