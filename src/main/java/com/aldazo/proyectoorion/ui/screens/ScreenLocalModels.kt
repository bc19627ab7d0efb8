/*
 * Lists the models of MODELS_BY_CATEGORY, grouped by provider, and lets the user download, load or
 * delete each one. A model counts as downloaded when the file from viewModel.localModelFile
 * exists, and these checks run again when filesVersion or viewModel.downloadingModelId changes.
 * Each card picks one of three states, in this order: downloading (progress bar), present on disk
 * (Use and Delete), or absent (Download). Loading runs in a coroutine and opens the chat through
 * onUse only when the view model reports success. Two local flags track the pending load and
 * whether it failed.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.models.MODELS_BY_CATEGORY
import com.aldazo.proyectoorion.models.ModelCategory
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionBlue
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionOrange
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.ui.orionYellow
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * LOCAL_MODELS: los modelos GGUF por proveedor; cada uno se descarga, se usa (carga en el motor
 * local y abre el chat con [onUse]) o se borra según su estado.
 */
@Composable
fun ScreenLocalModels(viewModel: BrainViewModel, onUse: () -> Unit) {
    val ui = viewModel.uiStrings
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the id of the model whose load is in flight, or null. While it is set, every Use
    // button is disabled and the loading notice shows.
    var loadingModelId by remember { mutableStateOf<String?>(null) }
    // Set when the last load returned false and cleared when the next load starts.
    var loadFailed by remember { mutableStateOf(false) }
    // Los archivos no son estado de Compose: se vuelven a leer al borrar y al acabar una descarga
    var filesVersion by remember { mutableIntStateOf(0) }
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(ui.selectModel, color = orionGreen, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(ui.modelPickerDesc, color = orionText, fontSize = 13.sp)
        Text(ui.localNoAutoSave, color = orionOrange, fontSize = 12.sp)
        Text(ui.localNoAutoSaveDetail, color = Color.Gray, fontSize = 12.sp)
        if (loadingModelId != null) Text(ui.loadingModel, color = orionYellow, fontSize = 13.sp)
        if (loadFailed) Text(ui.loadError, color = orionOrange, fontSize = 13.sp)
        // Reading filesVersion and the downloading id here ties this block to them. A delete, or a
        // download starting or ending, therefore runs the file-existence checks below again.
        key(filesVersion, viewModel.downloadingModelId) {
            MODELS_BY_CATEGORY.forEach { (category, models) ->
                val downloaded = models.filter { viewModel.localModelFile(context, it).exists() }
                // Example: a category with 4 models, 1 of them on disk, reads "<provider> · 4
                // <models> · 1 <downloaded>".
                Text(
                    "${providerName(ui, category)} · ${models.size} ${ui.modelsLabel} · ${downloaded.size} ${ui.downloadedLabel}",
                    color = orionCyan, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                models.forEach { model ->
                    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = orionDarkGrey) {
                        Column(Modifier.padding(16.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(model.name, color = orionText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                // This badge is drawn inline in orionGreen, not in the provider
                                // color that RecommendedBadgeContent uses.
                                if (model.recommended) {
                                    Spacer(Modifier.width(8.dp))
                                    Text(ui.recommendedBadge, color = orionGreen, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                            // The description falls back from the UI language to the "EN" entry
                            // and then to no text, so a model with neither shows a blank line
                            // instead of failing.
                            Text(model.description[ui.langCode] ?: model.description["EN"] ?: "", color = Color.Gray, fontSize = 13.sp)
                            Text("${ui.size} ${model.sizeGb} GB", color = orionBlue, fontSize = 12.sp)
                            Spacer(Modifier.height(8.dp))
                            // Branch order matters. A model that is downloading shows progress
                            // even if its file already exists, so the in-progress check has to
                            // come before the on-disk check.
                            when {
                                viewModel.downloadingModelId == model.id -> {
                                    // downloadProgress is treated as a 0..1 fraction, and toInt
                                    // truncates, so 0.457 shows as 45%.
                                    Text("${ui.downloadingPrefix}${(viewModel.downloadProgress * 100).toInt()}%", color = orionYellow, fontSize = 12.sp)
                                    LinearProgressIndicator(progress = { viewModel.downloadProgress }, modifier = Modifier.fillMaxWidth(), color = orionGreen)
                                }
                                model in downloaded -> Row(verticalAlignment = Alignment.CenterVertically) {
                                    Button(
                                        onClick = {
                                            loadFailed = false
                                            loadingModelId = model.id
                                            scope.launch(Dispatchers.Main) {
                                                // The Boolean from loadLocalModel decides the
                                                // outcome. loadingModelId is cleared either way, so
                                                // the buttons become usable again.
                                                val loaded = viewModel.loadLocalModel(context, model)
                                                loadingModelId = null
                                                if (loaded) onUse() else loadFailed = true
                                            }
                                        },
                                        enabled = loadingModelId == null,
                                        colors = ButtonDefaults.buttonColors(containerColor = orionGreen, contentColor = orionBlack),
                                    ) { Text(ui.useModel) }
                                    Spacer(Modifier.width(8.dp))
                                    // Bumping filesVersion makes the keyed block re-check the
                                    // files, so this card falls back to its Download button.
                                    TextButton(onClick = { viewModel.deleteLocalModel(context, model); filesVersion++ }) {
                                        Text(ui.delete, color = orionOrange)
                                    }
                                }
                                else -> Button(
                                    onClick = { viewModel.downloadModel(context, model) },
                                    enabled = viewModel.downloadingModelId == null,
                                    colors = ButtonDefaults.buttonColors(containerColor = orionBlue),
                                ) { Text(ui.download) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so it compiles only while it covers every ModelCategory; a new
 * category needs its own branch and UiStrings entry here.
 */
private fun providerName(ui: UiStrings, category: ModelCategory): String = when (category) {
    ModelCategory.ALIBABA -> ui.providerAlibaba
    ModelCategory.GOOGLE -> ui.providerGoogle
    ModelCategory.META -> ui.providerMeta
    ModelCategory.MICROSOFT -> ui.providerMicrosoft
    ModelCategory.HUGGINGFACE -> ui.providerHuggingFace
    ModelCategory.NOUS -> ui.providerNousResearch
}
