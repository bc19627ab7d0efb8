/*
 * Renders the attach menu as a row of option buttons, chosen by the supportsImages and supportsPdf
 * flags. Camera and gallery buttons appear only when images are supported, the PDF button only
 * when PDFs are supported, and the files button always appears, so the row holds one to four
 * buttons. No button handles its own result. Each one starts a launcher supplied by the caller, so
 * picked Uris come back through the caller's result callbacks. The camera button passes the
 * context, both camera launchers and the cameraUri state on to launchCamera.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.ui.orionBlue
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionYellow

@Composable
internal fun AttachMenuContent(
    supportsImages: Boolean,
    ui: UiStrings,
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraUri: MutableState<Uri?>,
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    supportsPdf: Boolean,
    documentLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>
) {
    // Only the top corners are rounded, and 0.95 alpha lets whatever lies behind the sheet show
    // through faintly.
    Surface(
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        color = orionDarkGrey.copy(alpha = 0.95f)
    ) {
        // SpaceEvenly spreads out however many buttons survive the flag checks, from one to four.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {
            if (supportsImages) {
                AttachOptionButton(Icons.Default.CameraAlt, ui.addFromCamera, orionBlue) {
                    // cameraUri is a MutableState owned by the caller, so any value launchCamera
                    // writes there stays visible outside this menu.
                    launchCamera(context, cameraLauncher, cameraPermissionLauncher, cameraUri)
                }
            }
            if (supportsImages) {
                AttachOptionButton(Icons.Default.PhotoLibrary, ui.addFromGallery, orionGreen) {
                    galleryLauncher.launch("image/*")
                }
            }
            if (supportsPdf) {
                AttachOptionButton(
                    Icons.Default.Description,
                    if (ui.langCode == "ES") "PDF" else "PDF",
                    orionYellow
                ) {
                    // The document launcher takes an array of MIME types, and here the array holds
                    // only PDF.
                    documentLauncher.launch(arrayOf("application/pdf"))
                }
            }
            AttachOptionButton(Icons.Default.Folder, ui.addFromFiles, orionPurple) {
                val allowedTypes = mutableListOf<String>()
                if (supportsImages) allowedTypes.add("image/*")
                if (supportsPdf) allowedTypes.add("application/pdf")
                // Fall back to any file type when nothing specific is supported
                val mimeTypes = if (allowedTypes.isEmpty()) arrayOf("*/*") else allowedTypes.toTypedArray()
                // This shares documentLauncher with the PDF button, so both options deliver
                // results to the same callback.
                documentLauncher.launch(mimeTypes)
            }
        }
    }
}
