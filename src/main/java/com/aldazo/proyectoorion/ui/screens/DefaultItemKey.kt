/*
 * A key function that ignores its item and returns null for every input.
 */
package com.aldazo.proyectoorion.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
