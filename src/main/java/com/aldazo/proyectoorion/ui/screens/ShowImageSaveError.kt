/*
 * Shows the given error text unchanged in a short toast.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast

suspend fun showImageSaveError(context: Context, imageSaveError: String) {
    Toast.makeText(context, imageSaveError, Toast.LENGTH_SHORT).show()
}
