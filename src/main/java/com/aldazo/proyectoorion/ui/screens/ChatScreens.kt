/*
 * Draws four screens: the provider list, API key entry, a provider's model catalogue and the
 * conversation itself. Each takes its texts from viewModel.uiStrings and its data from
 * BrainViewModel, and reports moves to other screens only through the callbacks it receives. In
 * ScreenChat, documents, gallery items and camera shots all pass through addAttachment, which
 * validates them against the selected cloud model before they join the pending list. Sending hands
 * the trimmed text and a copy of that list to viewModel.sendMessage and then clears both. Local
 * mode changes the accent colour, the header contents and whether the attach button exists.
 */
package com.aldazo.proyectoorion.ui.screens

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.models.Attachment
import com.aldazo.proyectoorion.models.AttachmentUtils
import com.aldazo.proyectoorion.models.CloudModel
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionOrange
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.viewmodel.ProcessingState

/** CLOUD_PROVIDERS: los seis proveedores, configurados o no; el botón de modelo abre PROVIDER_MODELS. */
@Composable
fun ScreenCloudProviders(viewModel: BrainViewModel, onProviderSelected: (CloudProvider) -> Unit, onChangeModel: (CloudProvider) -> Unit) {
    val ui = viewModel.uiStrings
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ui.cloudProviders, color = orionPurple, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(ui.cloudProvidersDesc, color = orionText, fontSize = 14.sp)
        // Each row asks the view model for its key and selected model during composition, so a key
        // saved on SETUP_API shows as configured when this screen is drawn again.
        CloudProvider.values().forEach { provider ->
            val configured = viewModel.hasApiKeyFor(provider)
            // The row and the model button are separate targets: the row calls onProviderSelected,
            // the button calls onChangeModel.
            Surface(Modifier.fillMaxWidth().clickable { onProviderSelected(provider) }, RoundedCornerShape(12.dp), color = orionDarkGrey) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(provider.icon), provider.displayName, Modifier.size(40.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                        Text(provider.displayName, color = provider.color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        // The selected model is listed even for a provider that has no key yet.
                        Text(viewModel.getSelectedCloudModel(provider).displayName, color = orionText, fontSize = 13.sp)
                        Text(if (configured) ui.configuredStatus else ui.notConfigured,
                            color = if (configured) orionGreen else orionOrange, fontSize = 12.sp)
                    }
                    TextButton(onClick = { onChangeModel(provider) }) { Text(ui.selectModelShort, color = provider.color) }
                }
            }
        }
        Text(ui.allAutoSave, color = orionGreen, fontSize = 12.sp)
    }
}

/** SETUP_API: pide la API key del proveedor; una key vacía no se acepta. */
@Composable
fun ScreenSetupApi(viewModel: BrainViewModel, provider: CloudProvider, onKeySaved: () -> Unit) {
    val ui = viewModel.uiStrings
    val context = LocalContext.current
    val key = remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ui.cloudSetup, color = orionPurple, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(provider.icon), provider.displayName, Modifier.size(32.dp))
            Text(provider.displayName, color = provider.color, fontSize = 18.sp, modifier = Modifier.padding(start = 12.dp))
        }
        OutlinedTextField(key.value, { key.value = it }, Modifier.fillMaxWidth(), label = { Text(ui.yourApiKey) }, singleLine = true)
        // Opens the provider's key page in whatever app handles ACTION_VIEW for that URL.
        OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(provider.apiKeyUrl))) }) {
            Text(ui.getFreeKey, color = provider.color)
        }
        // The key is saved before onKeySaved runs, so the next screen already sees it; isNotBlank
        // keeps the button disabled for empty or whitespace-only input.
        Button(
            onClick = { viewModel.saveApiKey(provider, key.value); onKeySaved() },
            enabled = key.value.isNotBlank(),
            colors = ButtonDefaults.buttonColors(containerColor = provider.color),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(ui.accessSystem) }
    }
}

/** PROVIDER_MODELS: el catálogo del proveedor; elegir un modelo lo hace el modelo del chat. */
@Composable
fun ScreenProviderModels(viewModel: BrainViewModel, provider: CloudProvider, onModelChosen: (CloudModel) -> Unit) {
    val ui = viewModel.uiStrings
    // Read once per composition; the border below compares each catalogue entry against it, so the
    // highlight follows a new selection when the screen recomposes.
    val selected = viewModel.getSelectedCloudModel(provider)
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ui.selectModel, color = provider.color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("${provider.displayName} · ${ui.perMillion}", color = orionText, fontSize = 13.sp)
        // A 2 dp border marks the selected model and 0 dp leaves the rest unframed; a tap stores
        // the selection in the view model before onModelChosen is called, so the next screen reads
        // the new model.
        provider.models.forEach { model ->
            Surface(
                Modifier.fillMaxWidth()
                    .border(if (model == selected) 2.dp else 0.dp, provider.color, RoundedCornerShape(12.dp))
                    .clickable { viewModel.selectCloudModel(provider, model); onModelChosen(model) },
                RoundedCornerShape(12.dp), color = orionDarkGrey,
            ) {
                Column {
                    ProviderModelCardContent(model, ui, provider)
                    // Capability emojis appear under the card content, indented to line up with
                    // it.
                    Text(model.getCapabilitiesEmoji(), modifier = Modifier.padding(start = 16.dp, bottom = 12.dp))
                }
            }
        }
    }
}

/**
 * CHAT: los mensajes de la conversación, el estado del procesamiento y la barra de entrada con el
 * menú de adjuntos según las capacidades del modelo.
 */
@Composable
fun ScreenChat(
    viewModel: BrainViewModel,
    onShowMemory: () -> Unit,
    onNewConversation: () -> Unit,
    onChangeModel: () -> Unit,
    onChangeProvider: () -> Unit,
) {
    val ui = viewModel.uiStrings
    val context = LocalContext.current
    // Local mode drives several choices below: the accent colour, whether the header is clickable,
    // and whether the change-provider and attach buttons exist.
    val local = viewModel.isLocalMode()
    // Only a local model that can't edit memory is read-only.
    val readOnly = viewModel.activeLocalModel?.canEditMemory() == false
    // The cloud provider and model are read even in local mode; the model also decides which
    // attachments addAttachment accepts and which menu options appear.
    val provider = viewModel.selectedCloudProvider
    val model = viewModel.getSelectedCloudModel(provider)
    val accent = if (local) orionGreen else provider.color
    // Draft text and pending attachments live only in this composable's remembered state; the view
    // model receives them only when Send is pressed.
    val input = remember { mutableStateOf("") }
    val attachments = remember { mutableStateListOf<Attachment>() }
    val showAttachMenu = remember { mutableStateOf(false) }
    // Shared with launchCamera, which writes the target URI here before the camera opens.
    val cameraUri = remember { mutableStateOf<Uri?>(null) }
    val listState = rememberLazyListState()

    // Shared path for camera, gallery and document results. A URI that createAttachment cannot
    // turn into an Attachment returns early, before the menu is closed; otherwise a valid
    // attachment is added, an invalid one shows validation.message, and the menu closes.
    fun addAttachment(uri: Uri) {
        val attachment = AttachmentUtils.createAttachment(context, uri) ?: return
        val validation = AttachmentUtils.validateAttachment(attachment, model)
        if (validation.isValid) attachments.add(attachment)
        else Toast.makeText(context, validation.message, Toast.LENGTH_LONG).show()
        showAttachMenu.value = false
    }
    // Only a successful capture adds the file whose URI launchCamera saved; a cancelled capture
    // leaves the pending list as it was.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri.value?.let { addAttachment(it) }
    }
    // The permission callback has to call launchCamera, which needs cameraPermissionLauncher
    // itself; lateinit breaks that cycle, and the lambda is assigned a few lines below, before any
    // permission result can arrive.
    lateinit var launchAgain: () -> Unit
    // A denied permission shows a short toast and stops; a granted one repeats the launch, which
    // now passes the permission check.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchAgain() else Toast.makeText(context, ui.cameraPermissionNeeded, Toast.LENGTH_SHORT).show()
    }
    launchAgain = { launchCamera(context, cameraLauncher, cameraPermissionLauncher, cameraUri) }
    // Both pickers allow several items, and each URI goes through addAttachment on its own, so one
    // rejected file does not stop the others.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris -> uris.forEach { addAttachment(it) } }
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> uris.forEach { addAttachment(it) } }

    // Keyed on the message count, so it reruns when a message is added or removed and scrolls to
    // the last one; with no messages it does nothing and the welcome item stays at the top.
    LaunchedEffect(viewModel.chatMessages.size) {
        if (viewModel.chatMessages.isNotEmpty()) listState.animateScrollToItem(viewModel.chatMessages.lastIndex)
    }

    Column(Modifier.fillMaxSize().background(orionBlack)) {
        Row(Modifier.fillMaxWidth().background(orionDarkGrey).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The header calls onChangeModel only in cloud mode; in local mode the click is
            // disabled.
            Column(Modifier.weight(1f).clickable(enabled = !local, onClick = onChangeModel).padding(8.dp)) {
                // Local mode with no active model shows an empty name.
                Text(if (local) viewModel.activeLocalModel?.name ?: "" else provider.displayName, color = accent, fontWeight = FontWeight.Bold)
                // Second line: cloud mode shows the model name, a read-only local model shows
                // readOnlyMode, and an editable local model shows nothing.
                if (!local || readOnly) Text(if (local) ui.readOnlyMode else model.displayName, color = orionText, fontSize = 12.sp)
            }
            IconButton(onClick = onShowMemory) { Icon(Icons.Default.Psychology, ui.memoryTitle, tint = accent) }
            IconButton(onClick = onNewConversation) { Icon(Icons.Default.Add, ui.newConversation, tint = accent) }
            if (!local) TextButton(onClick = onChangeProvider) { Text(ui.changeProvider, color = orionText, fontSize = 12.sp) }
        }
        if (readOnly) Text(ui.localNoAutoSave, color = orionOrange, fontSize = 12.sp, modifier = Modifier.padding(8.dp))
        // Shown only while activeLegacyName is set, with its label taken from getLegacyStr for the
        // current language.
        viewModel.activeLegacyName?.let { Text("🕯️ ${getLegacyStr("legacyActive", ui.langCode)}: $it", color = accent, fontSize = 12.sp, modifier = Modifier.padding(8.dp)) }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = listState) {
            if (viewModel.chatMessages.isEmpty()) item { Text(ui.welcomeMsg, color = orionText, modifier = Modifier.padding(16.dp)) }
            itemsIndexed(viewModel.chatMessages) { _, message ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = if (message.isUser) Arrangement.End else Arrangement.Start) {
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (message.isUser) accent.copy(alpha = 0.25f) else orionDarkGrey,
                        contentColor = orionText,
                        modifier = Modifier.fillMaxWidth(0.85f),
                    ) { ChatMessageItem(message, accent, ui, context) }
                }
            }
        }
        // Hidden while IDLE; ANALYZING and RESPONDING have their own texts and any other state
        // shows thinking, each followed by three dots.
        if (viewModel.processingState != ProcessingState.IDLE) {
            Text(
                when (viewModel.processingState) {
                    ProcessingState.ANALYZING -> ui.analyzing
                    ProcessingState.RESPONDING -> ui.responding
                    else -> ui.thinking
                } + "...",
                color = accent, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // Iterates a copy of the pending list; a close button removes its attachment from the
        // state list, which redraws these rows.
        attachments.toList().forEach { att ->
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("📎 ${att.fileName}", color = orionText, fontSize = 12.sp, modifier = Modifier.weight(1f))
                IconButton(onClick = { attachments.remove(att) }, Modifier.size(24.dp)) {
                    Icon(Icons.Default.Close, ui.delete, tint = orionText, modifier = Modifier.size(16.dp))
                }
            }
        }
        // The menu receives the model's image and PDF support, so the sources it offers depend on
        // what that model accepts.
        AnimatedVisibility(showAttachMenu.value) {
            AttachMenuContent(model.supportsImages(), ui, context, cameraLauncher, cameraPermissionLauncher, cameraUri,
                galleryLauncher, model.supportsPdf(), documentLauncher)
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Attachments can be added only in cloud mode; local mode has no attach button here.
            if (!local) IconButton(onClick = { showAttachMenu.value = !showAttachMenu.value }) { AttachIcon(showAttachMenu.value, ui, accent) }
            OutlinedTextField(input.value, { input.value = it }, Modifier.weight(1f), placeholder = { Text(ui.typeHere) })
            Spacer(Modifier.size(4.dp))
            // Enabled only while processing is IDLE and there is text or an attachment, e.g. input
            // of two spaces plus one file sends an empty string with that file. toList() hands
            // over a separate list, so the clear() that follows does not empty what the view model
            // received.
            IconButton(
                onClick = {
                    viewModel.sendMessage(input.value.trim(), attachments.toList())
                    input.value = ""; attachments.clear()
                },
                modifier = Modifier.testTag("send"),
                enabled = viewModel.processingState == ProcessingState.IDLE && (input.value.isNotBlank() || attachments.isNotEmpty()),
            ) { Icon(Icons.AutoMirrored.Filled.Send, null, tint = accent) }
        }
    }
}
