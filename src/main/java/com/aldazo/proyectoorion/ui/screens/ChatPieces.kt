/*
 * Builds the small pieces of the chat screen: a message image with a save button, the copy action
 * and its icon, the round buttons of the attachment menu, and the camera launch. ChatMessageImage
 * decodes its picture once per MessageImage. Its button turns the image into an Attachment through
 * toAttachment on the IO dispatcher and then passes it to AttachmentUtils.saveImageToPictures.
 * launchCamera shares cameraUri with its caller: it stores the target URI there before opening the
 * camera, because the camera result reports only success, and the caller reads the file location
 * back from that state.
 */
package com.aldazo.proyectoorion.ui.screens

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.aldazo.proyectoorion.data.ChatMessage
import com.aldazo.proyectoorion.data.MessageImage
import com.aldazo.proyectoorion.models.Attachment
import com.aldazo.proyectoorion.models.AttachmentUtils
import com.aldazo.proyectoorion.ui.orionText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Imagen de un mensaje, con un botón que la guarda en Pictures/Orion (toast del resultado). */
@Composable
internal fun ChatMessageImage(
    image: MessageImage,
    isUser: Boolean,
    accent: Color,
    imageSaved: String,
    imageSaveError: String,
    errorTemplate: String,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on image, so the file read or Base64 decode runs only when a different image arrives,
    // not on every recomposition; a local file takes precedence over inline Base64 data.
    val bitmap = remember(image) {
        when {
            !image.localPath.isNullOrEmpty() -> BitmapFactory.decodeFile(image.localPath)
            !image.base64Data.isNullOrEmpty() -> Base64.decode(image.base64Data, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            else -> null
        }
    }
    // Both children share this alignment, so the download button sits over the top corner on the
    // side the bubble leans to: right for the user, left for the assistant.
    Box(contentAlignment = if (isUser) Alignment.TopEnd else Alignment.TopStart) {
        // BitmapFactory returns null for bytes it cannot decode, and the else branch above also
        // yields null; in either case the file name is shown instead of a picture.
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), image.fileName, Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(12.dp)))
        } else {
            Text(image.fileName, color = orionText, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        }
        // The coroutine runs on Main so the result toasts can be shown directly, while the cache
        // write in toAttachment and the save itself move to IO.
        IconButton(onClick = {
            scope.launch(Dispatchers.Main) {
                try {
                    val path = withContext(Dispatchers.IO) { AttachmentUtils.saveImageToPictures(context, image.toAttachment(context)) }
                    // A null path from saveImageToPictures counts as failure and shows
                    // imageSaveError; a non-null path goes to DownloadImageToast with the
                    // imageSaved text.
                    if (path != null) DownloadImageToast(context, imageSaved)(scope) else showImageSaveError(context, imageSaveError)
                } catch (e: Exception) {
                    // Any exception from decoding, writing or saving ends here and is reported
                    // through errorTemplate, so it does not escape the coroutine.
                    showErrorWithMessage(context, errorTemplate, e)
                }
            }
        }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Default.Download, contentDescription = imageSaved, tint = accent)
        }
    }
}

/** La imagen como adjunto legible por el ContentResolver: su archivo, o su Base64 escrito en caché. */
private fun MessageImage.toAttachment(context: Context): Attachment {
    // A stored local file is used as is; otherwise the file is a cache entry named from id and
    // fileName, and the Base64 bytes are written into it when present, e.g. id 7 and foto.jpg give
    // cacheDir/7-foto.jpg.
    val file = localPath?.let { File(it) } ?: File(context.cacheDir, "$id-$fileName").also { f ->
        base64Data?.let { f.writeBytes(Base64.decode(it, Base64.DEFAULT)) }
    }
    // Only an image with neither a local file nor Base64 data, but with a url, keeps that url as
    // its URI; every other case points at the file chosen above.
    val uri = if (localPath == null && base64Data == null && url != null) Uri.parse(url) else Uri.fromFile(file)
    return Attachment(id = id, fileName = fileName, mimeType = mimeType, uri = uri, size = file.length())
}

/** Acción de un mensaje: copia su texto al portapapeles. */
internal fun MessageAction(context: Context, message: ChatMessage): () -> Unit = {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("Orion", message.text))
}

/**
 * Copy icon shown beside a message: grey on user bubbles, dimmed orionText on the others, with no
 * content description of its own.
 */
@Composable
internal fun MessageActionIcon(message: ChatMessage) {
    Icon(
        Icons.Default.ContentCopy,
        contentDescription = null,
        tint = if (message.isUser) Color.Gray else orionText.copy(alpha = 0.6f),
        modifier = Modifier.size(16.dp),
    )
}

/** Botón redondo con icono y etiqueta del menú de adjuntos. */
@Composable
internal fun AttachOptionButton(icon: ImageVector, label: String, color: Color, onClick: () -> Unit) {
    // The whole column is the click target, so tapping the label acts the same as tapping the
    // circle.
    Column(Modifier.clickable(onClick = onClick).padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Surface(shape = CircleShape, color = color.copy(alpha = 0.2f), modifier = Modifier.size(52.dp)) {
            Box(contentAlignment = Alignment.Center) { Icon(icon, contentDescription = null, tint = color) }
        }
        Text(label, color = orionText, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/**
 * Abre la cámara con un archivo de caché servido por el FileProvider; sin permiso de cámara lo pide
 * primero (quien recibe el permiso vuelve a llamar aquí).
 */
internal fun launchCamera(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    cameraUri: MutableState<Uri?>,
) {
    // Without the camera permission nothing is created: the request is launched and the function
    // returns, and the permission callback must call launchCamera again to go on.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        return
    }
    // A millisecond timestamp gives each capture its own cache file, so a later photo does not
    // overwrite an earlier one.
    val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    // FileProvider.getUriForFile throws if no provider with this packageName.fileprovider
    // authority covers the cache directory.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    // Stored before launching because TakePicture returns only a Boolean; the caller's result
    // handler reads this value to find the picture.
    cameraUri.value = uri
    cameraLauncher.launch(uri)
}
