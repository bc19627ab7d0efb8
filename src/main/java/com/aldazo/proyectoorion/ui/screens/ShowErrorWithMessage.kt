/*
 * Shows a short toast with an error template filled in from a caught exception.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast

suspend fun showErrorWithMessage(context: Context, errorWithMessage: String, e: Exception) {
    // Every "%s" becomes the exception message, or empty text when it is null.
    Toast.makeText(context, errorWithMessage.replace("%s", e.message ?: ""), Toast.LENGTH_SHORT).show()
}
