/*
 * Compose screens for the legacy flow: a menu of saved profiles, an import dialog, a questionnaire
 * that builds a MEMORIAL profile, a voice recording screen and a voice conversation screen. The
 * first four keep only their own text field state. Lists, selection, recording progress and
 * cloning status come in as parameters, and every action leaves through a lambda, so the caller
 * owns the engine and the navigation. The conversation screen instead creates its own
 * LegacyConversationEngine, starts it when it enters composition, stops it when it leaves, and
 * turns the engine's callbacks into Compose state.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.vivo.VivoMenuStrings

/** Columna común de las pantallas del legado: fondo negro, desplazable. */
@Composable
private fun LegacyColumn(content: @Composable () -> Unit) {
    // verticalScroll comes before padding, so the 20 dp inset scrolls along with the content.
    Column(
        Modifier.fillMaxSize().background(Black).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) { content() }
}

@Composable
private fun GoldButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Fills the width. When disabled, the default disabled colors replace the gold ones.
    Button(
        onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Black)
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

/** LEGACY_MENU: legados guardados (hablar, exportar, borrar), crear el mío o el de un ser querido, importar. */
@Composable
fun ScreenLegacyMenu(
    strings: LegacyStrings,
    menu: VivoMenuStrings,
    ui: UiStrings,
    legacies: List<LegacyEngine.LegacyProfile>,
    selected: LegacyEngine.LegacyProfile?,
    onSelect: (LegacyEngine.LegacyProfile) -> Unit,
    onCreateMine: (userName: String) -> Unit,
    onLovedOne: () -> Unit,
    onTalk: () -> Unit,
    onExport: () -> Unit,
    onDelete: () -> Unit,
    onImport: () -> Unit,
    onBack: () -> Unit
) {
    // The typed name survives recomposition but not leaving this screen; it is trimmed before
    // onCreateMine.
    var userName by remember { mutableStateOf("") }
    LegacyColumn {
        Text(menu.legacyTitle, color = Gold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(menu.createOrRestoreTitle, color = Grey, fontSize = 14.sp)
        Text(menu.legaciesSavedText, color = White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
        if (legacies.isEmpty()) Text(strings.noLegacies, color = Grey)
        // Selection is compared by id, so a reloaded list with new instances keeps the same card
        // highlighted.
        legacies.forEach { legacy ->
            val isSelected = legacy.id == selected?.id
            Card(
                Modifier.fillMaxWidth().clickable { onSelect(legacy) },
                colors = CardDefaults.cardColors(containerColor = if (isSelected) Gold.copy(alpha = 0.2f) else DarkGrey)
            ) {
                Column(Modifier.padding(14.dp)) {
                    Text(legacy.name, color = White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(legacy.relationship, color = Grey, fontSize = 12.sp)
                    // Talk, export and delete take no argument and act on the caller's selected
                    // profile, so they appear only on the selected card.
                    if (isSelected) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = onTalk) { Text(strings.talk, color = Gold) }
                        TextButton(onClick = onExport) { Text(ui.export, color = Gold) }
                        TextButton(onClick = onDelete) { Text(ui.delete, color = Grey) }
                    }
                }
            }
        }
        Text(strings.createMyLegacyDesc, color = Grey, fontSize = 13.sp)
        OutlinedTextField(userName, { userName = it }, Modifier.fillMaxWidth(), label = { Text(strings.yourName) }, singleLine = true)
        // Stays disabled while the name is empty or only spaces.
        GoldButton(strings.createMyLegacy, enabled = userName.isNotBlank()) { onCreateMine(userName.trim()) }
        Text(strings.lovedOneLegacyDesc, color = Grey, fontSize = 13.sp)
        GoldButton(strings.lovedOneLegacy, onClick = onLovedOne)
        OutlinedButton(onClick = onImport, modifier = Modifier.fillMaxWidth()) { Text(ui.import, color = Gold) }
        TextButton(onClick = onBack) { Text(menu.backText, color = Grey) }
    }
}

/** Diálogo para importar un legado exportado; muestra el error de un archivo no válido. */
@Composable
fun LegacyImportDialog(ui: UiStrings, error: String, onPickFile: () -> Unit, onDismiss: () -> Unit) {
    // The error text shows only when it is not blank, so the same dialog serves the first opening
    // and a retry after a bad file.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(ui.importJsonTitle) },
        text = { if (error.isNotBlank()) Text(error, color = androidx.compose.ui.graphics.Color.Red) },
        confirmButton = { TextButton(onClick = onPickFile) { Text(ui.importJsonLoadFile) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ui.cancel) } }
    )
}

/**
 * LEGACY_QUESTIONNAIRE: el legado de un ser querido (quién era, qué era para ti, sus recuerdos y
 * sus frases); crea un legado MEMORIAL.
 */
@Composable
fun ScreenLegacyQuestionnaire(
    strings: LegacyStrings,
    backText: String,
    onCreate: (LegacyEngine.LegacyProfile) -> Unit,
    onBack: () -> Unit
) {
    // Each answer is local state; nothing is saved until the button creates the profile.
    var name by remember { mutableStateOf("") }
    var relationship by remember { mutableStateOf("") }
    var whoTheyWere by remember { mutableStateOf("") }
    var memories by remember { mutableStateOf("") }
    var phrases by remember { mutableStateOf("") }
    LegacyColumn {
        Text(strings.lovedOneLegacy, color = Gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // The label, value and setter triples are rebuilt on each recomposition, so each field
        // shows its current value.
        listOf(
            Triple(strings.lovedOneName, name) { v: String -> name = v },
            Triple(strings.relationshipLabel, relationship) { v: String -> relationship = v },
            Triple(strings.whoTheyWere, whoTheyWere) { v: String -> whoTheyWere = v },
            Triple(strings.theirMemories, memories) { v: String -> memories = v },
            Triple(strings.theirPhrases, phrases) { v: String -> phrases = v }
        ).forEach { (label, value, onChange) ->
            OutlinedTextField(value, onChange, Modifier.fillMaxWidth(), label = { Text(label) })
        }
        // Nombre y relación son obligatorios: sin ellos el agente no sabe a quién encarna
        GoldButton(strings.btnSave, enabled = name.isNotBlank() && relationship.isNotBlank()) {
            // The id is memorial_ plus the current milliseconds, and the same time becomes
            // createdAt. "Who they were" fills both occupation (null when blank) and the
            // personality trait, and every other list and map starts empty.
            val now = System.currentTimeMillis()
            // Memories become one entry per non-blank trimmed line: "a\n\n b " gives [a, b].
            // Phrases split on commas, semicolons and newlines: "hi, dear; take care" gives [hi,
            // dear, take care].
            onCreate(LegacyEngine.LegacyProfile(
                "memorial_$now", LegacyEngine.LegacyType.MEMORIAL, name.trim(), relationship.trim(), null,
                LegacyEngine.LegacyMemories(null, null, whoTheyWere.trim().takeIf { it.isNotBlank() }, emptyList(), emptyMap(),
                    emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(),
                    memories.lines().map { it.trim() }.filter { it.isNotBlank() }, emptyMap()),
                LegacyEngine.LegacyPersonality(whoTheyWere.trim(), strings.communicationNatural, "",
                    phrases.split(",", ";", "\n").map { it.trim() }.filter { it.isNotBlank() }, null, "", emptyList()),
                emptyList(), now, null, 0
            ))
        }
        TextButton(onClick = onBack) { Text(backText, color = Grey) }
    }
}

/** LEGACY_VOICE: graba una muestra de voz y la clona para el legado recién creado. */
@Composable
fun ScreenLegacyVoice(
    strings: LegacyStrings,
    name: String,
    isRecording: Boolean,
    progress: Float,
    seconds: Int,
    isCloning: Boolean,
    cloningMessage: String,
    onRecord: () -> Unit,
    onStop: () -> Unit,
    onClone: () -> Unit,
    onSkip: () -> Unit
) {
    LegacyColumn {
        // The %s in voiceTitle is replaced by the legacy name.
        Text(strings.voiceTitle.replace("%s", name), color = Gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text(strings.voiceDesc, color = Grey, fontSize = 14.sp)
        // The progress fraction comes from the caller; this screen does not compute it.
        LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth(), color = Gold, trackColor = DarkGrey)
        Text("$seconds / ${LegacyEngine.TARGET_SECONDS} s", color = White)
        // One slot toggles between stop and record, and record is disabled while cloning.
        if (isRecording) GoldButton(strings.stop, onClick = onStop)
        else GoldButton(strings.record, enabled = !isCloning, onClick = onRecord)
        // Cloning needs at least one recorded second and no recording or cloning in progress.
        GoldButton(strings.cloneVoice, enabled = seconds > 0 && !isRecording && !isCloning, onClick = onClone)
        // Shown in gold while cloning and in white for the final result message.
        if (cloningMessage.isNotBlank()) Text(cloningMessage, color = if (isCloning) Gold else White)
        // Skip is blocked while a clone call runs.
        TextButton(onClick = onSkip, enabled = !isCloning) { Text(strings.btnSkip, color = Grey) }
    }
}

/** LEGACY_CONVERSATION: conversación por voz con el legado; al terminar vuelve al menú. */
@Composable
fun ScreenLegacyConversation(
    strings: LegacyStrings,
    legacy: LegacyEngine.LegacyProfile,
    elevenLabsKey: String,
    languageCode: String,
    onEnd: () -> Unit
) {
    val context = LocalContext.current
    var convoState by remember { mutableStateOf(LegacyConversationEngine.ConvoState.IDLE) }
    var convoError by remember { mutableStateOf("") }
    // The transcript is kept as (speaker, text) pairs: user lines use strings.you and agent lines
    // use the legacy name.
    val lines = remember { mutableStateListOf<Pair<String, String>>() }
    // Keyed only by legacy.id, so a new key, language or strings for the same legacy keep the
    // existing engine.
    val engine = remember(legacy.id) {
        LegacyConversationEngine(context, elevenLabsKey, legacy, strings, languageCode, object : LegacyConversationCallback {
            override fun onTranscript(source: String, text: String, isFinal: Boolean) {
                // Only final transcripts are added, so partial speech results never appear.
                if (isFinal) lines.add(strings.you to text)
            }
            override fun onAgentResponse(text: String) { lines.add(legacy.name to text) }
            // A successful connection clears any earlier error message.
            override fun onConnected(conversationId: String) { convoError = "" }
            override fun onStateChanged(state: LegacyConversationEngine.ConvoState) { convoState = state }
            override fun onDisconnected(reason: String) { Log.d("LegacyConvo", "Conversación terminada: $reason") }
            override fun onError(error: String) { convoError = error }
        })
    }
    // start runs when the engine enters composition; stop runs when it leaves or when a different
    // legacy replaces the engine.
    DisposableEffect(engine) {
        engine.start()
        onDispose { engine.stop() }
    }
    LegacyColumn {
        Text(legacy.name, color = Gold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(when (convoState) {
            // IDLE and CONNECTING show the same connecting text.
            LegacyConversationEngine.ConvoState.IDLE, LegacyConversationEngine.ConvoState.CONNECTING -> strings.stateConnecting
            LegacyConversationEngine.ConvoState.LISTENING -> strings.stateListening
            LegacyConversationEngine.ConvoState.THINKING -> strings.stateThinking
            LegacyConversationEngine.ConvoState.SPEAKING -> strings.stateSpeaking
            // ERROR shows the last message from onError, in red.
            LegacyConversationEngine.ConvoState.ERROR -> convoError
            LegacyConversationEngine.ConvoState.DISCONNECTED -> strings.stateEnded
        }, color = if (convoState == LegacyConversationEngine.ConvoState.ERROR) androidx.compose.ui.graphics.Color.Red else Grey)
        lines.forEach { (who, text) -> Text("$who: $text", color = White) }
        // Only calls onEnd; the engine stops when this screen leaves composition.
        GoldButton(strings.endConversation, onClick = onEnd)
    }
}
