/*
 * Renders a list of memory strings as rows, each with a tinted bullet, the text, an edit button
 * and a delete button. Tapping the row or the edit button passes the row's index and text to
 * onEditMemory, while the delete button passes only the index to onDeleteMemory. The callbacks
 * report positions in memorias, so the caller has to apply them to the same list this class was
 * built with. Content is an extension on ColumnScope, so it can only be called inside a Column's
 * content.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.ui.orionText

internal class UserProfileMemoryContent(
    private val memorias: List<String>,
    private val onEditMemory: (Int, String) -> Unit,
    private val accentColor: Color,
    private val onDeleteMemory: (Int) -> Unit,
    private val ui: UiStrings
) {
    @Composable
    fun ColumnScope.Content() {
            Column(
                modifier            = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The index is the row's only identity, so two identical strings stay distinct to
                // the callbacks. An empty list renders just the padded, empty column.
                memorias.forEachIndexed { index, memoria ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onEditMemory(index, memoria) }
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        verticalAlignment     = Alignment.Top,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The offset moves the dot 6dp below the row top, where Alignment.Top
                        // would otherwise place it.
                        Box(
                            modifier = Modifier
                                .size(8.dp)
                                .offset(y = 6.dp)
                                .background(accentColor.copy(alpha = 0.6f), CircleShape)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        // A weight of 1f gives the text all the width left after the dot, the
                        // spacer and both buttons, so long memories wrap instead of pushing the
                        // icons off the row.
                        Text(
                            text       = memoria,
                            modifier   = Modifier.weight(1f),
                            color      = orionText,
                            fontSize   = 14.sp,
                            lineHeight = 20.sp
                        )
                        // This does the same as tapping the row, so the edit action is also
                        // reachable through a visible button.
                        IconButton(
                            onClick  = { onEditMemory(index, memoria) },
                            modifier = Modifier.size(28.dp)
                        ) {
                            EditMemoryIcon(ui, accentColor = accentColor)
                        }
                        // Only the index is sent, so the caller decides how to remove the entry
                        // and rebuild the list.
                        IconButton(
                            onClick  = { onDeleteMemory(index) },
                            modifier = Modifier.size(28.dp)
                        ) {
                            DeleteMemoryIcon(ui = ui)
                        }
                    }
                    // Divider between entries, none after the last one
                    if (index < memorias.size - 1) {
                        // The 20dp start inset equals the dot width plus the spacer (8 + 12), so
                        // the line starts past the bullet column.
                        HorizontalDivider(
                            modifier  = Modifier.padding(start = 20.dp, end = 8.dp),
                            thickness = 0.5.dp,
                            color     = Color.Gray.copy(alpha = 0.15f)
                        )
                    }
                }
            }
    }
}
