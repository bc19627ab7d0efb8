/*
 * Holds a LazyListState and a fixed item index so that a coroutine can animate the list to the
 * preguntas item.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

/**
 * Scroll hasta el elemento de preguntas.
 */
internal class ScrollToPreguntasItem(
    private val listState: LazyListState,
    private val preguntasIndex: Int
) {
    suspend operator fun CoroutineScope.invoke() {
        listState.animateScrollToItem(preguntasIndex)
    }
}
