/*
 * Holds a LazyListState and a fixed item index so that a coroutine can animate the list to the
 * linaje item.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Scroll hasta el elemento de linaje.
 */
internal class ScrollToLinajeItem(
    private val listState: LazyListState,
    private val linajeIndex: Int
) {
    suspend operator fun CoroutineScope.invoke() {
        listState.animateScrollToItem(linajeIndex)
    }
}
