/*
 * Maps a list index to the content type of the item at that index. An index outside items throws.
 */
package com.aldazo.proyectoorion.ui.screens

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
