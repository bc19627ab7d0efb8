/*
 * A content-type function that ignores its item and always returns null.
 */
package com.aldazo.proyectoorion.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
