package com.aldazo.proyectoorion.ui.screens

/**
 * Turns a per-item key function into an index lookup; index must be within items.
 */
private class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
