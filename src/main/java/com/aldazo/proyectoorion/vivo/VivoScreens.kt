/*
 * Provides the Compose screens for the live mode: a menu of three cards, a reusable API-key
 * dialog, the voice-assistant screen and the voice-essence setup screen. Each screen that drives
 * an engine creates it once with remember and frees it in DisposableEffect.onDispose. The engine
 * callbacks write into remembered Compose state, and the OrionVivoEngine flows are read with
 * collectAsState, so the UI follows engine events without polling. userMessagesOf collects the
 * user's own messages from saved conversations, and the essence screen calls it lazily through its
 * userMessages parameter when analysis is requested.
 */
package com.aldazo.proyectoorion.vivo

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionOrange
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.ui.orionYellow
import com.aldazo.proyectoorion.vivo.essence.EssenceCallback
import com.aldazo.proyectoorion.vivo.essence.EssenceStrings
import com.aldazo.proyectoorion.vivo.essence.VoiceEssenceEngine
import java.text.DateFormat
import java.util.Date

// ══════════════════════════════════════════════════
//  VIVO: menú del modo vivo
// ══════════════════════════════════════════════════

@Composable
fun ScreenVivo(
    strings: VivoMenuStrings,
    assistantConfigured: Boolean,
    essenceConfigured: Boolean,
    legaciesSaved: Int,
    onAssistant: () -> Unit,
    onInnerVoice: () -> Unit,
    onLegacy: () -> Unit,
    onBack: () -> Unit
) {
    // The menu scrolls vertically, so all three cards stay reachable on short screens.
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(strings.title, color = orionPurple, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(strings.subtitle, color = orionText, fontSize = 14.sp)
        // takeIf yields null when the assistant is not configured, and VivoCard then omits the
        // badge line.
        VivoCard(strings.voiceAssistantTitle, listOf(strings.voiceAssistantSubtitle, strings.talkToAiTitle), orionCyan,
            strings.configuredText.takeIf { assistantConfigured }, onAssistant)
        VivoCard(strings.innerVoiceTitle, listOf(strings.talkToYourselfTitle, strings.essenceSubtitle), orionPurple,
            strings.configuredText.takeIf { essenceConfigured }, onInnerVoice)
        // The badge shows the count and is hidden at zero; for example, 3 gives "3 " followed by
        // legaciesSavedText.
        VivoCard(strings.legacyTitle, listOf(strings.connectWithTitle, strings.createOrRestoreTitle), orionYellow,
            "$legaciesSaved ${strings.legaciesSavedText}".takeIf { legaciesSaved > 0 }, onLegacy)
        Text(strings.descriptionText, color = orionText.copy(alpha = 0.6f), fontSize = 12.sp)
        TextButton(onClick = onBack) { Text(strings.backText, color = orionText) }
    }
}

/**
 * The whole card is clickable. Each entry in lines becomes its own text row, and a non-null badge
 * is shown in green after a check mark.
 */
@Composable
private fun VivoCard(title: String, lines: List<String>, accent: Color, badge: String?, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = orionDarkGrey) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            lines.forEach { Text(it, color = orionText, fontSize = 13.sp) }
            if (badge != null) Text("✓ $badge", color = orionGreen, fontSize = 12.sp)
        }
    }
}

/** Clave de API (y agente opcional) en un diálogo; [link] abre la web donde se consigue. */
@Composable
fun VivoKeyDialog(
    title: String,
    description: String,
    keyLabel: String,
    key: String,
    onKeyChange: (String) -> Unit,
    link: Pair<String, String>,
    saveText: String,
    cancelText: String,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
    agentId: String? = null,
    onAgentIdChange: (String) -> Unit = {},
    agentLabel: String = "",
    agentHint: String = "",
    extraText: String? = null,
    onExtra: () -> Unit = {}
) {
    // Captured here because the link's click handler needs a context to start the browser.
    val context = LocalContext.current
    // The save button is disabled while the key is blank; dismissing and cancelling both call
    // onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = orionText) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(description, color = orionText.copy(alpha = 0.8f), fontSize = 13.sp)
                OutlinedTextField(key, onKeyChange, label = { Text(keyLabel) }, singleLine = true)
                // The agent field appears only when agentId is non-null; with the default null the
                // dialog asks only for the key.
                if (agentId != null) OutlinedTextField(agentId, onAgentIdChange, label = { Text(agentLabel) },
                    placeholder = { Text(agentHint, fontSize = 11.sp) }, singleLine = true)
                Text(link.first, color = orionCyan, fontSize = 12.sp, modifier = Modifier.clickable {
                    // link.first is the visible label and link.second the URL.
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context is not
                    // an Activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.second)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                })
                // The extra action is shown only when extraText is given.
                if (extraText != null) TextButton(onClick = onExtra) { Text(extraText, color = orionPurple) }
            }
        },
        confirmButton = { TextButton(onClick = onSave, enabled = key.isNotBlank()) { Text(saveText, color = orionGreen) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelText, color = orionText) } },
        containerColor = orionDarkGrey
    )
}

/** Los mensajes que el usuario escribió en sus conversaciones guardadas. */
fun userMessagesOf(dataManager: DataManager?): List<String> = dataManager?.let { dm ->
    dm.getConversationPreviews().flatMap { c -> dm.loadConversation(c.id)?.messages.orEmpty().filter { it.second }.map { it.first } }
}.orEmpty()

// ══════════════════════════════════════════════════
//  VIVO_ASSISTANT: asistente de voz
// ══════════════════════════════════════════════════

@Composable
fun ScreenVivoAssistant(openaiKey: String, languageCode: String, backText: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val strings = getVivoStrings(languageCode)
    // Stays null until the engine reports loaded memory, so the fact count line is hidden until
    // then.
    var facts by remember { mutableStateOf<Int?>(null) }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    // Set only after the microphone permission is granted; it drives the first status phase.
    var started by remember { mutableStateOf(false) }
    var highQuality by remember { mutableStateOf(true) }
    // The engine is built once per composition, so later changes to openaiKey or languageCode do
    // not reach it.
    val engine = remember {
        OrionVivoEngine(context, openaiKey, object : OrionVivoCallback {
            // Any non-sleeping state clears an earlier error message; errors stay visible while
            // asleep.
            override fun onStateChanged(state: OrionVivoEngine.VivoState) { if (state != OrionVivoEngine.VivoState.SLEEPING) errorMsg = null }
            override fun onMemoryLoaded(memory: UserMemory) { facts = memory.facts.size }
            override fun onError(error: String) { errorMsg = error }
        }, strings, languageCode)
    }
    // destroy puts the engine to sleep and cancels its coroutines when the screen leaves
    // composition.
    DisposableEffect(Unit) { onDispose { engine.destroy() } }
    val state by engine.state.collectAsState()
    val connected by engine.connected.collectAsState()
    val reconnecting by engine.reconnecting.collectAsState()
    val transcript by engine.transcript.collectAsState()

    // The engine starts only on grant; a refusal shows permissionsNeeded and leaves the engine
    // idle.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) { started = true; engine.start() } else errorMsg = strings.permissionsNeeded
    }
    // The permission request is launched once, on first composition.
    LaunchedEffect(Unit) { permission.launch(Manifest.permission.RECORD_AUDIO) }

    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(strings.vivoModeTitle, color = orionPurple, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(strings.vivoModeSubtitle, color = orionText, fontSize = 13.sp)
        Text(strings.stateExperimental, color = orionOrange, fontSize = 11.sp)
        Text("${strings.labelConnection}: ${if (connected) strings.connected else strings.disconnected}",
            color = if (connected) orionGreen else orionText.copy(alpha = 0.6f), fontSize = 12.sp)
        // Earlier branches win. Before permission the screen shows initializing; a reconnect in
        // progress beats connected; disconnected and asleep shows ready; any other disconnected
        // state shows connecting.
        Text(when {
            !started -> strings.phaseInitializing
            reconnecting -> strings.reconnecting
            connected -> strings.phaseReady
            state == OrionVivoEngine.VivoState.SLEEPING -> strings.ready
            else -> strings.phaseConnectingOpenAI
        }, color = orionText, fontSize = 12.sp)
        // Shown once memory is loaded, including a count of 0.
        facts?.let { Text("🧠 $it ${strings.facts}", color = orionCyan, fontSize = 12.sp) }

        // The circle's color reflects the engine state, one color per VivoState.
        Box(
            Modifier.size(200.dp).background(
                when (state) {
                    OrionVivoEngine.VivoState.SLEEPING -> orionDarkGrey
                    OrionVivoEngine.VivoState.OBSERVING -> orionCyan.copy(alpha = 0.3f)
                    OrionVivoEngine.VivoState.LISTENING -> orionGreen.copy(alpha = 0.4f)
                    OrionVivoEngine.VivoState.THINKING -> orionOrange.copy(alpha = 0.4f)
                    OrionVivoEngine.VivoState.SPEAKING -> orionPurple.copy(alpha = 0.5f)
                }, CircleShape
            ).pointerInput(Unit) {
                // A tap wakes the engine (ignored if already awake) and a long press puts it to
                // sleep.
                detectTapGestures(onTap = { engine.wake() }, onLongPress = { engine.sleep() })
            },
            contentAlignment = Alignment.Center
        ) {
            Text(when (state) {
                OrionVivoEngine.VivoState.SLEEPING -> strings.stateSleeping
                OrionVivoEngine.VivoState.OBSERVING -> strings.stateObserving
                OrionVivoEngine.VivoState.LISTENING -> strings.stateListening
                OrionVivoEngine.VivoState.THINKING -> strings.stateThinking
                OrionVivoEngine.VivoState.SPEAKING -> strings.stateSpeaking
            }, color = orionText, fontSize = 18.sp)
        }
        // The hint offers whichever gesture changes the current state.
        Text(if (state == OrionVivoEngine.VivoState.SLEEPING) strings.tapToWake else strings.longPressToSleep,
            color = orionText.copy(alpha = 0.5f), fontSize = 12.sp)

        // Calidad: solo se cambia dormido; se aplica al conectar.
        listOf(true to strings.qualityHigh, false to strings.qualityLow).forEach { (high, label) ->
            Text((if (highQuality == high) "● " else "○ ") + label,
                color = if (highQuality == high) orionCyan else orionText.copy(alpha = 0.6f), fontSize = 12.sp,
                modifier = Modifier.clickable(enabled = state == OrionVivoEngine.VivoState.SLEEPING) { highQuality = high; engine.highQuality = high })
        }

        // Lines marked true are the user's and use the plain text color; the engine's lines use
        // purple.
        transcript.forEach { (isUser, line) ->
            Text("${if (isUser) strings.you else strings.orion}: $line", color = if (isUser) orionText else orionPurple,
                fontSize = 14.sp, modifier = Modifier.fillMaxWidth())
        }
        // Shows the last error from the engine or the permission result.
        errorMsg?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 13.sp) }
        TextButton(onClick = onBack) { Text(backText, color = orionText) }
    }
}

// ══════════════════════════════════════════════════
//  ESSENCE_SETUP: grabar, clonar y analizar la voz interior
// ══════════════════════════════════════════════════

@Composable
fun ScreenEssenceSetup(
    elevenLabsKey: String,
    userMessages: () -> List<String>,
    onStartEssence: (VoiceEssenceEngine.EssenceProfile) -> Unit,
    strings: EssenceStrings = EssenceStrings(),
    onBack: () -> Unit
) {
    val context = LocalContext.current
    var recording by remember { mutableStateOf(false) }
    // Holds the recorded length reported by the essence engine, and gates the clone button below.
    var seconds by remember { mutableStateOf(0) }
    // A non-null message means an engine task is running; it disables actions and is shown at the
    // bottom.
    var processing by remember { mutableStateOf<String?>(null) }
    var profile by remember { mutableStateOf<VoiceEssenceEngine.EssenceProfile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    // eng is declared lateinit so the callbacks can read eng.essenceProfile; they run only after
    // the assignment below has completed.
    val engine = remember {
        lateinit var eng: VoiceEssenceEngine
        eng = VoiceEssenceEngine(context, elevenLabsKey, object : EssenceCallback {
            override fun onRecordingStarted() { recording = true; seconds = 0 }
            override fun onRecordingStopped(totalSeconds: Int) { recording = false; seconds = totalSeconds }
            override fun onRecordingProgress(elapsedSeconds: Int, targetSeconds: Int) { seconds = elapsedSeconds }
            override fun onProcessingStarted(message: String) { processing = message }
            // The profile is re-read from the engine rather than built from the callback argument.
            override fun onAnalysisComplete(patterns: VoiceEssenceEngine.LinguisticProfile) { processing = null; profile = eng.essenceProfile }
            override fun onVoiceCloned(voiceId: String, voiceName: String) { processing = null; profile = eng.essenceProfile }
            override fun onProfileLoaded(loadedProfile: VoiceEssenceEngine.EssenceProfile) { profile = loadedProfile }
            // Deleting resets the recorded seconds as well, so the setup branch starts from zero.
            override fun onProfileDeleted() { profile = null; seconds = 0 }
            override fun onError(message: String) { processing = null; error = message }
        }, strings)
        eng
    }
    // release frees the essence engine when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { engine.release() } }
    // Each record press asks for the permission again; recording starts only on grant.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) engine.startRecording() else error = strings.errorMicrophone
    }

    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(strings.title, color = orionPurple, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(strings.subtitle, color = orionText, fontSize = 13.sp)
        // A local copy lets the branch below smart-cast the profile to non-null.
        val p = profile
        // With no profile, the screen shows recording and cloning; otherwise it shows the saved
        // profile and its actions.
        if (p == null) {
            Text(strings.notConfigured, color = orionOrange, fontSize = 12.sp)
            Text(strings.recordingInstructions, color = orionText, fontSize = 14.sp)
            Text(strings.recordingTip, color = orionText.copy(alpha = 0.7f), fontSize = 12.sp)
            Text("${strings.minDuration} · ${strings.idealDuration}", color = orionText.copy(alpha = 0.7f), fontSize = 12.sp)
            Text("${strings.currentDuration}: $seconds ${strings.seconds}", color = orionCyan, fontSize = 14.sp)
            // Interlock: no se puede clonar con menos de 30 s de audio.
            Text(when {
                // Thresholds are 120 s ideal and 30 s minimum. For example, 12 s while recording
                // shows minIn followed by "18s"; the text turns green from 30 s.
                seconds >= 120 -> strings.idealReached
                seconds >= 30 -> strings.minReached
                recording -> "${strings.minIn} ${30 - seconds}s"
                else -> strings.recordAtLeast
            }, color = if (seconds >= 30) orionGreen else orionYellow, fontSize = 12.sp)
            if (recording) {
                Text(strings.recording, color = orionGreen, fontSize = 12.sp)
                Button(onClick = { engine.stopRecording() }) { Text(strings.stopRecording) }
            } else {
                // Once any seconds are recorded, the button offers a re-record instead of a first
                // recording.
                Button(onClick = { permission.launch(Manifest.permission.RECORD_AUDIO) }) { Text(if (seconds > 0) strings.reRecord else strings.startRecording) }
            }
            OutlinedTextField(name, { name = it }, label = { Text(strings.voiceName) }, singleLine = true)
            // Cloning needs at least 30 s of audio, no recording in progress, a non-blank name and
            // no running task; the trimmed name is passed as both arguments.
            Button(
                onClick = { engine.cloneVoice(name.trim(), name.trim()) },
                enabled = seconds >= 30 && !recording && name.isNotBlank() && processing == null,
                colors = ButtonDefaults.buttonColors(containerColor = orionPurple)
            ) { Text(strings.createClone) }
        } else {
            Text(strings.ready, color = orionGreen, fontSize = 14.sp)
            Text(strings.profileTitle, color = orionPurple, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            val lp = p.linguisticProfile
            // Each pair renders as "label: value". The creation time is formatted with the default
            // locale's date format, and traits render as "key value%", so a map with calm=80 gives
            // "calm 80%".
            listOf(
                strings.voiceName to p.voiceName,
                strings.voiceId to p.voiceId,
                strings.createdAt to DateFormat.getDateInstance().format(Date(p.createdAt)),
                strings.sampleDuration to "${p.durationSec}${strings.audioOf}",
                strings.linguisticStyle to lp.linguisticStyle,
                strings.commonPhrases to lp.commonPhrases.joinToString(", "),
                strings.thinkingStyle to lp.thinkingStyle,
                strings.humorStyle to lp.humorStyle,
                strings.personalityTraits to lp.personalityTraits.entries.joinToString(", ") { "${it.key} ${it.value}%" }
            ).forEach { (label, value) -> Text("$label: $value", color = orionText, fontSize = 13.sp) }
            // userMessages is invoked on click, so saved conversations are read only when analysis
            // is requested.
            Button(onClick = { engine.analyzeLinguisticPatterns(userMessages()) }, enabled = processing == null) { Text(strings.analyzePatterns) }
            Button(onClick = { engine.playSample() }, enabled = processing == null) { Text(strings.playSample) }
            // Hands the current profile to the caller to start the essence session.
            Button(onClick = { onStartEssence(p) }, colors = ButtonDefaults.buttonColors(containerColor = orionPurple)) { Text(strings.startEssence) }
            // Deletion only opens the confirmation dialog; the profile is removed from its confirm
            // button.
            TextButton(onClick = { confirmDelete = true }) { Text(strings.deleteProfile, color = Color(0xFFFF6B6B)) }
        }
        // The progress message stays visible until a completion or error callback clears it.
        processing?.let { Text(it, color = orionYellow, fontSize = 13.sp) }
        TextButton(onClick = onBack) { Text(strings.back, color = orionText) }
    }

    // The dialog closes before deleteProfile is called; onProfileDeleted then switches the screen
    // back to setup.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text(strings.deleteConfirmTitle, color = orionText) },
        text = { Text(strings.deleteConfirmMessage, color = orionText) },
        confirmButton = { TextButton(onClick = { confirmDelete = false; engine.deleteProfile() }) { Text(strings.deleteConfirm, color = Color.Red) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(strings.cancel, color = orionText) } },
        containerColor = orionDarkGrey
    )
    // The error stays in a dialog until dismissed; onError has already cleared processing, so
    // actions are enabled again.
    error?.let { e ->
        AlertDialog(
            onDismissRequest = { error = null },
            title = { Text(strings.errorTitle, color = orionText) },
            text = { Text(e, color = orionText) },
            confirmButton = { TextButton(onClick = { error = null }) { Text(strings.understood, color = orionCyan) } },
            containerColor = orionDarkGrey
        )
    }
}
