/*
 * Shows the message text held by this object as a short Android toast in the given context
 * whenever the object is invoked.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class DownloadImageToast(
    private val context: Context,
    private val imageSaved: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, imageSaved, Toast.LENGTH_SHORT).show()
    }
}
