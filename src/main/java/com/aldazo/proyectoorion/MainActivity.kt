package com.aldazo.proyectoorion

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import com.aldazo.proyectoorion.emergency.ScreenEmergency
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.ui.screens.MemoryTab
import com.aldazo.proyectoorion.ui.screens.ScreenMemory
import com.aldazo.proyectoorion.ui.screens.ScreenEngineSelect
import com.aldazo.proyectoorion.ui.screens.ScreenLanguage
import com.aldazo.proyectoorion.ui.screens.ScreenLocalModels
import com.aldazo.proyectoorion.ui.screens.ScreenChat
import com.aldazo.proyectoorion.ui.screens.ScreenCloudProviders
import com.aldazo.proyectoorion.ui.screens.ScreenProviderModels
import com.aldazo.proyectoorion.ui.screens.ScreenSetupApi
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.vivo.UserMemory
import com.aldazo.proyectoorion.vivo.essence.VoiceEssenceEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyStrings
import com.aldazo.proyectoorion.vivo.legacy.LegacyImportDialog
import com.aldazo.proyectoorion.vivo.legacy.ScreenCreatePersonalLegacy
import com.aldazo.proyectoorion.vivo.legacy.ScreenLegacyConversation
import com.aldazo.proyectoorion.vivo.legacy.ScreenLegacyMenu
import com.aldazo.proyectoorion.vivo.legacy.ScreenLegacyQuestionnaire
import com.aldazo.proyectoorion.vivo.legacy.ScreenLegacyVoice
import com.aldazo.proyectoorion.vivo.legacy.getLegacyStrings
import com.aldazo.proyectoorion.vivo.VivoMenuStringsProvider
import com.aldazo.proyectoorion.vivo.OrionVivoEngine
import com.aldazo.proyectoorion.vivo.ScreenEssenceSetup
import com.aldazo.proyectoorion.vivo.ScreenVivo
import com.aldazo.proyectoorion.vivo.ScreenVivoAssistant
import com.aldazo.proyectoorion.vivo.VivoKeyDialog
import com.aldazo.proyectoorion.vivo.essence.ScreenEssenceMode
import com.aldazo.proyectoorion.vivo.userMessagesOf
import com.aldazo.proyectoorion.vivo.getVivoStrings
import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

/** Launcher activity: one BrainViewModel, the whole app in [OrionApp]. */
class MainActivity : ComponentActivity() {
    private val model: BrainViewModel by viewModels()
    private val navigateToEmergency = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        setContent {
            OrionTheme {
                OrionApp(model, navigateToEmergency.value) { navigateToEmergency.value = false }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // EmergencyService's notification opens the app with open_emergency = true.
    private fun handleIntent(intent: Intent?) {
        if (intent?.getBooleanExtra("open_emergency", false) == true) navigateToEmergency.value = true
    }
}

@Composable
fun OrionApp(model: BrainViewModel, navigateToEmergency: Boolean = false, onEmergencyNavigationHandled: () -> Unit = {}) {
    val currentScreen = remember { mutableStateOf(if (model.languageCode == null) Screen.LANGUAGE else Screen.ENGINE_SELECT) }
    val showMemory = remember { mutableStateOf(false) }
    val returnToVivo = remember { mutableStateOf(false) }
    val cameFromVivo = remember { mutableStateOf(false) }
    val selectedProvider = remember { mutableStateOf(CloudProvider.OPENAI) }
    val memoryInitialTab = remember { mutableStateOf(MemoryTab.AI_MIND) }
    val activeLegacyId = remember { mutableStateOf<String?>(null) }
    // ── states of the area screens ──
    // legacy
    val legacyContext = LocalContext.current
    val legacyScope = rememberCoroutineScope()
    val legacyStrings = getLegacyStrings(model.uiStrings.langCode)
    val legacyKey = remember { mutableStateOf(model.dataManager?.getElevenLabsKey() ?: "") }
    val legacyUserName = remember { mutableStateOf("") }
    val legacySelected = remember { mutableStateOf<LegacyEngine.LegacyProfile?>(null) }
    val legacyForVoice = remember { mutableStateOf<LegacyEngine.LegacyProfile?>(null) }
    val legacyShowImport = remember { mutableStateOf(false) }
    val legacyImportError = remember { mutableStateOf("") }
    val legacyRecording = remember { mutableStateOf(false) }
    val legacyRecordingProgress = remember { mutableStateOf(0f) }
    val legacyRecordedSeconds = remember { mutableStateOf(0) }
    val legacyCloning = remember { mutableStateOf(false) }
    val legacyCloningMessage = remember { mutableStateOf("") }
    val legacyKeyDialog2 = remember { mutableStateOf(false) }
    val legacyKeyInput2 = remember { mutableStateOf("") }
    val legacyKeyDialog3 = remember { mutableStateOf(false) }
    val legacyKeyInput3 = remember { mutableStateOf("") }
    val legacyEngine = remember(elevenLabsKey(legacyKey)) {
        LegacyEngine(legacyContext, elevenLabsKey(legacyKey), object : LegacyCallback {
            override fun onPersonalLegacyStarted(userName: String) { legacyUserName.value = userName; writeCurrentScreen(currentScreen, Screen.LEGACY_CREATE) }
            override fun onMemorialQuestionnaireStarted() = writeCurrentScreen(currentScreen, Screen.LEGACY_QUESTIONNAIRE)
            override fun onRecordingStarted() { setIsRecording(legacyRecording, true); setCloningMessage(legacyCloningMessage, "") }
            override fun onRecordingProgress(seconds: Int, targetSeconds: Int) {
                setRecordedSeconds(legacyRecordedSeconds, seconds); setRecordingProgress(legacyRecordingProgress, seconds.toFloat() / targetSeconds)
            }
            override fun onRecordingStopped(totalSeconds: Int) { setIsRecording(legacyRecording, false); setRecordedSeconds(legacyRecordedSeconds, totalSeconds) }
            override fun onProcessingStarted(message: String) { setIsCloning(legacyCloning, true); setCloningMessage(legacyCloningMessage, message) }
            override fun onVoiceCloned(voiceId: String, voiceName: String) { setIsCloning(legacyCloning, false); setCloningMessage(legacyCloningMessage, "✓ $voiceName") }
            override fun onError(error: String?) { setIsCloning(legacyCloning, false); setCloningMessage(legacyCloningMessage, error ?: "") }
            override fun onLegacyRestored(legacy: LegacyEngine.LegacyProfile) {
                setShowImportDialog(legacyShowImport, false); setImportError(legacyImportError, ""); setSelectedLegacy(legacySelected, legacy)
            }
        })
    }
    val legacyList = legacyEngine.legacies.collectAsState()
    val legacyImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && legacyEngine.importLegacyFromUri(uri) == null) setImportError(legacyImportError, model.uiStrings.importFromFileError)
    }
    val legacyMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) legacyEngine.startVoiceRecording()
    }
    // vivo
    val vivoContext = LocalContext.current
    val vivoStrings = getVivoStrings(model.uiStrings.langCode)
    val vivoMenuStrings = VivoMenuStringsProvider.getStrings(model.uiStrings.langCode)
    val openaiKey = remember { mutableStateOf(model.dataManager?.getApiKey(CloudProvider.OPENAI)) }
    val showApiKeyDialog = remember { mutableStateOf(false) }
    val vivoApiKeyInput = remember { mutableStateOf<String?>("") }
    val vivoElevenLabsKey = remember { mutableStateOf(model.dataManager?.getElevenLabsKey()) }
    val showElevenLabsKeyDialog = remember { mutableStateOf(false) }
    val vivoElevenLabsKeyInput = remember { mutableStateOf("") }
    val vivoAgentIdInput = remember { mutableStateOf(model.dataManager?.getElevenLabsAgentId() ?: "") }
    val elevenLabsTarget = remember { mutableStateOf(Screen.VIVO) }
    val essenceProfile = remember { mutableStateOf(VoiceEssenceEngine.loadProfile(vivoContext)) }
    val vivoMemory = remember(readCurrentScreen(currentScreen)) { mutableStateOf(OrionVivoEngine.userMemoryOf(model.getMemoryJson(), model.uiStrings.langCode)) }
    // Inner voice needs the ElevenLabs key: without it the dialog asks for it first.
    val openWithElevenLabs: (Screen) -> Unit = { target ->
        if (readElevenLabsKey(vivoElevenLabsKey).isNullOrBlank()) { elevenLabsTarget.value = target; setShowApiKeyDialog(showElevenLabsKeyDialog, true) }
        else writeCurrentScreen(currentScreen, target)
    }
    // memory: the legacy chosen in the memory LEGACY tab, that the chat speaks as
    val memoryContext = LocalContext.current
    val activeLegacyName = remember { derivedStateOf { legacyNameFor(memoryContext, activeLegacyId) } }
    LaunchedEffect(readActiveLegacyName(activeLegacyName)) { model.activeLegacyName = readActiveLegacyName(activeLegacyName) }

    LaunchedEffect(navigateToEmergency) {
        if (navigateToEmergency) { writeCurrentScreen(currentScreen, Screen.EMERGENCY); onEmergencyNavigationHandled() }
    }
    BackHandler(enabled = readShowMemory(showMemory) || readCurrentScreen(currentScreen) !in setOf(Screen.LANGUAGE, Screen.ENGINE_SELECT)) {
        onScreenBack(model, showMemory, currentScreen, returnToVivo)
    }
    when (readCurrentScreen(currentScreen)) {
        Screen.LANGUAGE -> ScreenLanguage { code -> model.setLanguage(code); writeCurrentScreen(currentScreen, Screen.ENGINE_SELECT) }
        Screen.ENGINE_SELECT -> ScreenEngineSelect(model) { writeCurrentScreen(currentScreen, it) }
        Screen.CLOUD_PROVIDERS -> ScreenCloudProviders(model, { onProviderSelected(model, selectedProvider, currentScreen, it) }) {
            writeSelectedProvider(selectedProvider, it); writeCurrentScreen(currentScreen, Screen.PROVIDER_MODELS)
        }
        Screen.PROVIDER_MODELS -> ScreenProviderModels(model, readSelectedProvider(selectedProvider)) {
            onProviderSelected(model, selectedProvider, currentScreen, readSelectedProvider(selectedProvider))
        }
        Screen.SETUP_API -> ScreenSetupApi(model, readSelectedProvider(selectedProvider)) {
            afterProviderChosen(readSelectedProvider(selectedProvider), cameFromVivo, currentScreen)
        }
        Screen.CHAT -> ScreenChat(model,
            onShowMemory = { writeShowMemory(showMemory, true) },
            onNewConversation = { startChatWithoutLegacy(model, activeLegacyId) },
            onChangeModel = { writeSelectedProvider(selectedProvider, model.selectedCloudProvider); writeCurrentScreen(currentScreen, Screen.PROVIDER_MODELS) },
            onChangeProvider = { writeCurrentScreen(currentScreen, Screen.CLOUD_PROVIDERS) })
        Screen.LOCAL_MODELS -> ScreenLocalModels(model) { writeCurrentScreen(currentScreen, Screen.CHAT) }
        Screen.MEMORY -> ScreenMemory(model, readMemoryInitialTab(memoryInitialTab), readActiveLegacyId(activeLegacyId)) { writeActiveLegacyId(activeLegacyId, it) }
        Screen.VIVO -> {
            LaunchedEffect(Unit) {
                writeOpenAiKey(openaiKey, model.dataManager?.getApiKey(CloudProvider.OPENAI))
                writeElevenLabsKey(vivoElevenLabsKey, model.dataManager?.getElevenLabsKey())
                writeEssenceProfile(essenceProfile, VoiceEssenceEngine.loadProfile(vivoContext))
            }
            ScreenVivo(vivoMenuStrings, !readOpenAiKey(openaiKey).isNullOrBlank(), readEssenceProfile(essenceProfile) != null, readLegacies(legacyList).size,
                onAssistant = {
                    if (readOpenAiKey(openaiKey).isNullOrBlank()) writeShowApiKeyDialog(showApiKeyDialog, true)
                    else writeCurrentScreen(currentScreen, Screen.VIVO_ASSISTANT)
                },
                onInnerVoice = { openWithElevenLabs(if (readEssenceProfile(essenceProfile) == null) Screen.ESSENCE_SETUP else Screen.ESSENCE_MODE) },
                // Legacy asks for the ElevenLabs key itself, when it clones or talks.
                onLegacy = { writeCurrentScreen(currentScreen, Screen.LEGACY_MENU) },
                onBack = { onScreenBack(model, showMemory, currentScreen, returnToVivo) })
        }
        Screen.VIVO_ASSISTANT -> ScreenVivoAssistant(readOpenAiKey(openaiKey) ?: "", model.uiStrings.langCode, vivoMenuStrings.backText) {
            onScreenBack(model, showMemory, currentScreen, returnToVivo)
        }
        Screen.ESSENCE_SETUP -> ScreenEssenceSetup(readElevenLabsKey(vivoElevenLabsKey) ?: "", { userMessagesOf(model.dataManager) }, {
            writeEssenceProfile(essenceProfile, it); writeCurrentScreen(currentScreen, Screen.ESSENCE_MODE)
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        Screen.ESSENCE_MODE -> readEssenceProfile(essenceProfile)?.let { profile ->
            ScreenEssenceMode(readElevenLabsKey(vivoElevenLabsKey) ?: "", profile, readVivoMemory(vivoMemory).facts.joinToString("\n") { "- $it" },
                model.dataManager?.getElevenLabsAgentId(), model.uiStrings.langCode) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        }
        Screen.LEGACY_MENU -> {
            LaunchedEffect(Unit) { legacyEngine.loadLegacies() }
            ScreenLegacyMenu(legacyStrings, VivoMenuStringsProvider.getStrings(model.uiStrings.langCode), model.uiStrings,
                legacies(legacyList), selectedLegacy(legacySelected),
                onSelect = { setSelectedLegacy(legacySelected, it) },
                onCreateMine = { legacyEngine.startPersonalLegacy(it) },
                onLovedOne = { legacyEngine.startMemorialQuestionnaire() },
                onTalk = {
                    legacyForVoice.value = selectedLegacy(legacySelected)
                    if (elevenLabsKey2(legacyKey).isBlank()) setShowApiKeyDialog3(legacyKeyDialog3, true)
                    else writeCurrentScreen(currentScreen, Screen.LEGACY_CONVERSATION)
                },
                onExport = { exportSelectedLegacy(legacyEngine, legacyContext, legacySelected) },
                onDelete = { deleteSelectedLegacy(legacyEngine, legacySelected) },
                onImport = { setImportError(legacyImportError, ""); setShowImportDialog(legacyShowImport, true) },
                onBack = { onScreenBack(model, showMemory, currentScreen, returnToVivo) })
        }
        Screen.LEGACY_CREATE -> ScreenCreatePersonalLegacy(legacyStrings, legacyUserName.value, { memories, personality, messages ->
            createPersonalLegacy(legacyContext, elevenLabsKey(legacyKey), legacyUserName.value, legacyStrings, currentScreen, memories, personality, messages.toMutableList())
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        Screen.LEGACY_QUESTIONNAIRE -> ScreenLegacyQuestionnaire(legacyStrings, VivoMenuStringsProvider.getStrings(model.uiStrings.langCode).backText, { legacy ->
            legacyEngine.createLegacy(legacy)
            legacyContext.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE).edit()
                .putString("temp_name", legacy.name).putString("temp_legacy_id", legacy.id).putString("temp_type", "MEMORIAL").apply()
            writeCurrentScreen(currentScreen, Screen.LEGACY_VOICE)
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        Screen.LEGACY_VOICE -> {
            val temp = legacyContext.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE)
            val tempName = temp.getString("temp_name", null) ?: ""
            val tempLegacyId = temp.getString("temp_legacy_id", null) ?: ""
            LaunchedEffect(tempLegacyId) { setRecordedSeconds(legacyRecordedSeconds, 0); setRecordingProgress(legacyRecordingProgress, 0f); setCloningMessage(legacyCloningMessage, "") }
            ScreenLegacyVoice(legacyStrings, tempName, isRecording(legacyRecording), recordingProgress(legacyRecordingProgress),
                recordedSeconds(legacyRecordedSeconds), isCloning(legacyCloning), cloningMessage(legacyCloningMessage),
                onRecord = {
                    if (ContextCompat.checkSelfPermission(legacyContext, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) legacyEngine.startVoiceRecording()
                    else legacyMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                onStop = { legacyEngine.stopVoiceRecording() },
                onClone = {
                    if (elevenLabsKey(legacyKey).isBlank()) setShowApiKeyDialog2(legacyKeyDialog2, true)
                    else startLegacyVoiceSession(legacyScope, legacyEngine, tempName, tempLegacyId, currentScreen)
                },
                onSkip = { writeCurrentScreen(currentScreen, Screen.LEGACY_MENU) })
        }
        Screen.LEGACY_CONVERSATION -> legacyForVoice.value?.let { legacy ->
            ScreenLegacyConversation(legacyStrings, legacy, elevenLabsKey2(legacyKey), model.uiStrings.langCode) {
                finishLegacyVoice(legacyEngine, legacyForVoice, currentScreen)
            }
        }
        Screen.EMERGENCY -> ScreenEmergency(model.uiStrings.langCode)
    }
    // ── overlays and dialogs ──
    // chat: the memory overlay opened from CHAT
    if (readShowMemory(showMemory)) ScreenMemory(model, readMemoryInitialTab(memoryInitialTab), readActiveLegacyId(activeLegacyId)) { writeActiveLegacyId(activeLegacyId, it) }
    // legacy: import a legacy file; the ElevenLabs key before cloning (2) and before talking (3)
    if (showImportDialog(legacyShowImport)) LegacyImportDialog(model.uiStrings, importError(legacyImportError),
        { legacyImportLauncher.launch(arrayOf("application/json", "*/*")) }) { setShowImportDialog(legacyShowImport, false) }
    val elevenLabsKeyLink = vivoStrings.getApiKeyElevenLabs to "https://elevenlabs.io/app/settings/api-keys"
    if (showApiKeyDialog2(legacyKeyDialog2)) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        apiKeyInput2(legacyKeyInput2), { setApiKeyInput2(legacyKeyInput2, it) }, elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            setElevenLabsKey(legacyKey, apiKeyInput2(legacyKeyInput2).trim())
            model.dataManager?.saveElevenLabsKey(elevenLabsKey(legacyKey))
            setShowApiKeyDialog2(legacyKeyDialog2, false)
        }, onDismiss = { setShowApiKeyDialog2(legacyKeyDialog2, false) })
    if (showApiKeyDialog3(legacyKeyDialog3)) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        apiKeyInput3(legacyKeyInput3), { setApiKeyInput3(legacyKeyInput3, it) }, elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            setElevenLabsKey2(legacyKey, apiKeyInput3(legacyKeyInput3).trim())
            model.dataManager?.saveElevenLabsKey(elevenLabsKey2(legacyKey))
            setShowApiKeyDialog3(legacyKeyDialog3, false)
            writeCurrentScreen(currentScreen, Screen.LEGACY_CONVERSATION)
        }, onDismiss = { setShowApiKeyDialog3(legacyKeyDialog3, false) })
    // vivo: the OpenAI key of the assistant (or the cloud setup, which returns to VIVO), and the
    // ElevenLabs key (+ optional agent id) of inner voice and legacy
    if (readShowApiKeyDialog(showApiKeyDialog)) VivoKeyDialog(vivoStrings.requiresOpenAI, vivoStrings.needOpenAIKey, vivoStrings.apiKeyOpenAI,
        readApiKeyInput(vivoApiKeyInput) ?: "", { writeApiKeyInput(vivoApiKeyInput, it) },
        vivoStrings.getApiKeyOpenAI to "https://platform.openai.com/api-keys", vivoStrings.save, vivoStrings.cancel,
        onSave = {
            writeOpenAiKey(openaiKey, readApiKeyInput(vivoApiKeyInput)?.trim())
            model.dataManager?.saveApiKey(CloudProvider.OPENAI, readOpenAiKey(openaiKey) ?: "")
            writeShowApiKeyDialog(showApiKeyDialog, false)
            writeCurrentScreen(currentScreen, Screen.VIVO_ASSISTANT)
        },
        onDismiss = { writeShowApiKeyDialog(showApiKeyDialog, false) },
        extraText = vivoStrings.configureOpenAI,
        onExtra = {
            writeShowApiKeyDialog(showApiKeyDialog, false)
            writeCameFromVivo(cameFromVivo, true)
            onProviderSelected(model, selectedProvider, currentScreen, CloudProvider.OPENAI)
        })
    if (readShowElevenLabsKeyDialog(showElevenLabsKeyDialog)) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        apiKeyInput(vivoElevenLabsKeyInput), { setApiKeyInput(vivoElevenLabsKeyInput, it) },
        elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            writeElevenLabsKey(vivoElevenLabsKey, apiKeyInput(vivoElevenLabsKeyInput).trim())
            model.dataManager?.saveElevenLabsKey(readElevenLabsKey(vivoElevenLabsKey) ?: "")
            model.dataManager?.saveElevenLabsAgentId(agentIdInput(vivoAgentIdInput).trim())
            setElevenLabsKey(legacyKey, readElevenLabsKey(vivoElevenLabsKey) ?: "")
            setShowApiKeyDialog(showElevenLabsKeyDialog, false)
            writeCurrentScreen(currentScreen, elevenLabsTarget.value)
        },
        onDismiss = { setShowApiKeyDialog(showElevenLabsKeyDialog, false) },
        agentId = agentIdInput(vivoAgentIdInput), onAgentIdChange = { setAgentIdInput(vivoAgentIdInput, it) },
        agentLabel = vivoStrings.agentIdOptional, agentHint = vivoStrings.agentIdHint)
}

private fun readCurrentScreen(currentScreen: MutableState<Screen>): Screen {
    return currentScreen.value
}

fun writeCurrentScreen(currentScreen: MutableState<Screen>, screen: Screen) {
    currentScreen.value = screen
}

private fun readSelectedProvider(selectedProvider: MutableState<CloudProvider>): CloudProvider {
    return selectedProvider.value
}

private fun writeSelectedProvider(selectedProvider: MutableState<CloudProvider>, provider: CloudProvider) {
    selectedProvider.value = provider
}

private fun readShowMemory(showMemory: MutableState<Boolean>): Boolean {
    return showMemory.value
}

private fun writeShowMemory(showMemory: MutableState<Boolean>, value: Boolean) {
    showMemory.value = value
}

private fun readCameFromVivo(cameFromVivo: MutableState<Boolean>): Boolean {
    return cameFromVivo.value
}

private fun writeCameFromVivo(cameFromVivo: MutableState<Boolean>, value: Boolean) {
    cameFromVivo.value = value
}

private fun readReturnToVivo(returnToVivo: MutableState<Boolean>): Boolean {
    return returnToVivo.value
}

private fun writeReturnToVivo(returnToVivo: MutableState<Boolean>, value: Boolean) {
    returnToVivo.value = value
}

private fun readEssenceProfile(essenceProfile: MutableState<VoiceEssenceEngine.EssenceProfile?>): VoiceEssenceEngine.EssenceProfile? {
    return essenceProfile.value
}

private fun writeEssenceProfile(essenceProfile: MutableState<VoiceEssenceEngine.EssenceProfile?>, profile: VoiceEssenceEngine.EssenceProfile?) {
    essenceProfile.value = profile
}

private fun readSelectedLegacyForVoice(selectedLegacyForVoice: MutableState<LegacyEngine.LegacyProfile>): LegacyEngine.LegacyProfile {
    return selectedLegacyForVoice.value
}

private fun writeSelectedLegacyForVoice(selectedLegacyForVoice: MutableState<LegacyEngine.LegacyProfile>, profile: LegacyEngine.LegacyProfile) {
    selectedLegacyForVoice.value = profile
}

private fun readMemoryInitialTab(memoryInitialTab: MutableState<MemoryTab>): MemoryTab {
    return memoryInitialTab.value
}

private fun writeMemoryInitialTab(memoryInitialTab: MutableState<MemoryTab>, tab: MemoryTab) {
    memoryInitialTab.value = tab
}

private fun readActiveLegacyId(activeLegacyId: MutableState<String?>): String? {
    return activeLegacyId.value
}

private fun writeActiveLegacyId(activeLegacyId: MutableState<String?>, value: String?) {
    activeLegacyId.value = value
}

private fun readActiveLegacyName(activeLegacyName: State<String?>): String? {
    return activeLegacyName.value
}

// Looks up the name of the active legacy profile in the stored JSON list; null if missing or unreadable.
private fun legacyNameFor(ctx: Context, activeLegacyId: MutableState<String?>): String? {
    // With no active legacy id there is nothing to look up, so preferences are not read.
    val id = readActiveLegacyId(activeLegacyId) ?: return null
    // Any parse failure, such as malformed JSON or an entry without "id" or "name", yields null
    // instead of throwing. If several entries share the id, the first one wins.
    return try {
        ctx.getSharedPreferences("orion_legacy", 0)
            .getString("legacies", null)
            ?.let { JSONArray(it).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.getString("id") == id }?.getString("name") } }
    } catch (_: Exception) { null }
}

// Back navigation: closes the memory overlay first, otherwise steps back from the current screen.
private fun onScreenBack(viewModel: BrainViewModel, showMemory: MutableState<Boolean>, currentScreen: MutableState<Screen>, returnToVivo: MutableState<Boolean>) {
    // The overlay takes priority over the screen stack: one back press only hides memory and
    // leaves currentScreen unchanged.
    if (readShowMemory(showMemory)) writeShowMemory(showMemory, false)
    else when (readCurrentScreen(currentScreen)) {
        // Leaving chat returns to whichever model list matches the current engine mode, and starts
        // a new chat so the old conversation is not resumed when chat is reopened.
        Screen.CHAT -> { writeCurrentScreen(currentScreen, if (viewModel.isLocalMode()) Screen.LOCAL_MODELS else Screen.CLOUD_PROVIDERS); viewModel.startNewChat() }
        Screen.LOCAL_MODELS -> writeCurrentScreen(currentScreen, Screen.ENGINE_SELECT)
        Screen.SETUP_API -> writeCurrentScreen(currentScreen, Screen.CLOUD_PROVIDERS)
        Screen.PROVIDER_MODELS -> writeCurrentScreen(currentScreen, Screen.CLOUD_PROVIDERS)
        Screen.CLOUD_PROVIDERS -> writeCurrentScreen(currentScreen, Screen.ENGINE_SELECT)
        Screen.VIVO -> writeCurrentScreen(currentScreen, Screen.ENGINE_SELECT)
        Screen.VIVO_ASSISTANT -> writeCurrentScreen(currentScreen, Screen.VIVO)
        Screen.ESSENCE_SETUP -> writeCurrentScreen(currentScreen, Screen.VIVO)
        Screen.ESSENCE_MODE -> writeCurrentScreen(currentScreen, Screen.VIVO)
        Screen.LEGACY_MENU -> writeCurrentScreen(currentScreen, Screen.VIVO)
        Screen.LEGACY_CREATE -> writeCurrentScreen(currentScreen, Screen.LEGACY_MENU)
        Screen.LEGACY_QUESTIONNAIRE -> writeCurrentScreen(currentScreen, Screen.LEGACY_MENU)
        // Back from the voice step goes to the questionnaire, not the legacy menu, unlike the
        // other legacy screens.
        Screen.LEGACY_VOICE -> writeCurrentScreen(currentScreen, Screen.LEGACY_QUESTIONNAIRE)
        Screen.LEGACY_CONVERSATION -> writeCurrentScreen(currentScreen, Screen.LEGACY_MENU)
        Screen.EMERGENCY -> writeCurrentScreen(currentScreen, Screen.ENGINE_SELECT)
        // Memory has two entry points; the returnToVivo flag is consumed here so a later back
        // press from memory opened via chat goes to CHAT instead of VIVO.
        Screen.MEMORY -> if (readReturnToVivo(returnToVivo)) { writeReturnToVivo(returnToVivo, false); writeCurrentScreen(currentScreen, Screen.VIVO) } else writeCurrentScreen(currentScreen, Screen.CHAT)
        else -> {}
    }
}

private fun onProviderSelected(viewModel: BrainViewModel, selectedProvider: MutableState<CloudProvider>, currentScreen: MutableState<Screen>, provider: CloudProvider) {
    writeSelectedProvider(selectedProvider, provider)
    viewModel.selectCloudProvider(provider)
    writeCurrentScreen(currentScreen, when {
        // The chosen provider is stored in both the UI state and the view model before routing, so
        // the SETUP_API screen sees the same provider that is missing a key.
        viewModel.hasApiKeyFor(provider) -> Screen.CHAT
        else -> Screen.SETUP_API
    })
}

private fun afterProviderChosen(provider: CloudProvider, cameFromVivo: MutableState<Boolean>, currentScreen: MutableState<Screen>) {
    writeCurrentScreen(currentScreen, when {
        // Only an OpenAI choice made while coming from Vivo sends the user back to VIVO; the flag
        // is cleared in that case so the detour happens once. Other providers leave the flag set.
        readCameFromVivo(cameFromVivo) && provider == CloudProvider.OPENAI -> { writeCameFromVivo(cameFromVivo, false); Screen.VIVO }
        else -> Screen.CHAT
    })
}

private fun startChatWithoutLegacy(viewModel: BrainViewModel, activeLegacyId: MutableState<String?>) {
    // The legacy id is cleared before the new chat starts, so the fresh chat does not pick up the
    // previous legacy persona.
    writeActiveLegacyId(activeLegacyId, null)
    viewModel.startNewChat()
}

private fun readLegacies(legacies: State<List<LegacyEngine.LegacyProfile>>): List<LegacyEngine.LegacyProfile> {
    return legacies.value
}

private fun readOpenAiKey(openaiKey: MutableState<String?>): String? {
    return openaiKey.value
}

private fun writeOpenAiKey(openaiKey: MutableState<String?>, value: String?) {
    openaiKey.value = value
}

private fun readShowApiKeyDialog(showApiKeyDialog: MutableState<Boolean>): Boolean {
    return showApiKeyDialog.value
}

private fun writeShowApiKeyDialog(showApiKeyDialog: MutableState<Boolean>, value: Boolean) {
    showApiKeyDialog.value = value
}

private fun readApiKeyInput(apiKeyInput: MutableState<String?>): String? {
    return apiKeyInput.value
}

private fun writeApiKeyInput(apiKeyInput: MutableState<String?>, value: String?) {
    apiKeyInput.value = value
}

private fun readVivoMemory(vivoMemory: State<UserMemory>): UserMemory {
    return vivoMemory.value
}

private fun readElevenLabsKey(elevenLabsKey: MutableState<String?>): String? {
    return elevenLabsKey.value
}

private fun writeElevenLabsKey(elevenLabsKey: MutableState<String?>, value: String?) {
    elevenLabsKey.value = value
}

/**
 * The parameter is named showApiKeyDialog, but it holds whichever state the caller passes,
 * expected to be the ElevenLabs dialog flag.
 */
private fun readShowElevenLabsKeyDialog(showApiKeyDialog: MutableState<Boolean>): Boolean {
    return showApiKeyDialog.value
}

private fun setShowApiKeyDialog(showApiKeyDialog: MutableState<Boolean>, value: Boolean) {
    showApiKeyDialog.value = value
}

internal fun apiKeyInput(apiKeyInput: MutableState<String>): String = apiKeyInput.value

private fun setApiKeyInput(apiKeyInput: MutableState<String>, value: String) {
    apiKeyInput.value = value
}

private fun agentIdInput(agentIdInput: MutableState<String>): String = agentIdInput.value

private fun setAgentIdInput(agentIdInput: MutableState<String>, value: String) {
    agentIdInput.value = value
}

private fun selectedLegacy(selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>): LegacyEngine.LegacyProfile? = selectedLegacy.value

private fun setSelectedLegacy(selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>, profile: LegacyEngine.LegacyProfile?) {
    selectedLegacy.value = profile
}

private fun showImportDialog(showImportDialog: MutableState<Boolean>): Boolean = showImportDialog.value

private fun setShowImportDialog(showImportDialog: MutableState<Boolean>, value: Boolean) {
    showImportDialog.value = value
}

private fun importError(importError: MutableState<String>): String = importError.value

private fun setImportError(importError: MutableState<String>, value: String) {
    importError.value = value
}

private fun legacies(legacies: State<List<LegacyEngine.LegacyProfile>>): List<LegacyEngine.LegacyProfile> = legacies.value

// ── Legacy: Selected legacy actions ─────────────────────────────────────────

private fun exportSelectedLegacy(legacyEngine: LegacyEngine, ctx: Context, selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>) {
    // Requires a selected legacy; the !! throws if the selection was cleared first, so only call
    // this while a profile is shown.
    val file = legacyEngine.exportLegacyToFile(selectedLegacy.value!!.id)
    // A null file means the export produced nothing, and the user then gets no toast at all.
    file?.let { Toast.makeText(ctx, "Legado exportado a: ${it.name}", Toast.LENGTH_LONG).show() }
}

private fun deleteSelectedLegacy(legacyEngine: LegacyEngine, selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>) {
    // The selection is cleared only after deletion returns, so a throwing delete leaves the
    // profile still selected.
    legacyEngine.deleteLegacy(selectedLegacy.value!!.id)
    selectedLegacy.value = null
}

// ── Legacy: Create personal legacy ──────────────────────────────────────────

private fun createPersonalLegacy(
    ctx: Context,
    elevenLabsKey: String?,
    userName: String,
    legacyStrings: LegacyStrings,
    currentScreen: MutableState<Screen>,
    memories: LegacyEngine.LegacyMemories,
    personality: LegacyEngine.LegacyPersonality,
    modifiableMessages: MutableList<LegacyEngine.LegacyMessage>
) {
    // This engine is local to the call and gets an empty callback, so nothing reports progress or
    // errors from createLegacy back to the UI.
    val legacyEngine = LegacyEngine(ctx, elevenLabsKey, object : LegacyCallback {})
    // The id and the creation time each read the clock separately, so the two can differ by a few
    // milliseconds. Two personal legacies made in the same millisecond would get the same id.
    val newLegacy = LegacyEngine.LegacyProfile(
        "personal_${System.currentTimeMillis()}",
        LegacyEngine.LegacyType.PERSONAL,
        userName,
        legacyStrings.myself,
        null,
        memories,
        personality,
        modifiableMessages,
        System.currentTimeMillis(),
        null,
        0
    )
    legacyEngine.createLegacy(newLegacy)
    // The voice screen needs the name, id and type of the new legacy; they go in a private temp
    // preferences file with apply(), which writes asynchronously. The write follows createLegacy
    // so the stored id already exists.
    ctx.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE).edit()
        .putString("temp_name", userName)
        .putString("temp_legacy_id", newLegacy.id)
        .putString("temp_type", "PERSONAL")
        .apply()
    // Navigation comes last, after the legacy is created and its temp data stored.
    currentScreen.value = Screen.LEGACY_VOICE
}

// ── Legacy: Voice recording ─────────────────────────────────────────────────

private fun elevenLabsKey(elevenLabsKey: MutableState<String>): String = elevenLabsKey.value

private fun setElevenLabsKey(elevenLabsKey: MutableState<String>, value: String) {
    elevenLabsKey.value = value
}

private fun isRecording(isRecording: MutableState<Boolean>): Boolean = isRecording.value

private fun setIsRecording(isRecording: MutableState<Boolean>, value: Boolean) {
    isRecording.value = value
}

private fun recordingProgress(recordingProgress: MutableState<Float>): Float = recordingProgress.value

private fun setRecordingProgress(recordingProgress: MutableState<Float>, value: Float) {
    recordingProgress.value = value
}

private fun recordedSeconds(recordedSeconds: MutableState<Int>): Int = recordedSeconds.value

private fun setRecordedSeconds(recordedSeconds: MutableState<Int>, value: Int) {
    recordedSeconds.value = value
}

private fun isCloning(isCloning: MutableState<Boolean>): Boolean = isCloning.value

private fun setIsCloning(isCloning: MutableState<Boolean>, value: Boolean) {
    isCloning.value = value
}

private fun cloningMessage(cloningMessage: MutableState<String>): String = cloningMessage.value

private fun setCloningMessage(cloningMessage: MutableState<String>, value: String) {
    cloningMessage.value = value
}

private fun showApiKeyDialog2(showApiKeyDialog: MutableState<Boolean>): Boolean = showApiKeyDialog.value

private fun setShowApiKeyDialog2(showApiKeyDialog: MutableState<Boolean>, value: Boolean) {
    showApiKeyDialog.value = value
}

private fun apiKeyInput2(apiKeyInput: MutableState<String>): String = apiKeyInput.value

private fun setApiKeyInput2(apiKeyInput: MutableState<String>, value: String) {
    apiKeyInput.value = value
}

// ── Legacy: Voice session ────────────────────────────────────────────────────

private fun startLegacyVoiceSession(
    scope: CoroutineScope,
    legacyEngine: LegacyEngine,
    tempName: String,
    tempLegacyId: String,
    currentScreen: MutableState<Screen>
) {
    // The task is bound to the given scope; if that scope is cancelled, the voice session is
    // cancelled too.
    scope.launch(Dispatchers.Main) {
        legacyVoiceTask(legacyEngine, tempName, tempLegacyId, currentScreen)
    }
}

private fun elevenLabsKey2(elevenLabsKey: MutableState<String>): String = elevenLabsKey.value

private fun setElevenLabsKey2(elevenLabsKey: MutableState<String>, value: String) {
    elevenLabsKey.value = value
}

private fun showApiKeyDialog3(showApiKeyDialog: MutableState<Boolean>): Boolean = showApiKeyDialog.value

private fun setShowApiKeyDialog3(showApiKeyDialog: MutableState<Boolean>, value: Boolean) {
    showApiKeyDialog.value = value
}

private fun apiKeyInput3(apiKeyInput: MutableState<String>): String = apiKeyInput.value

private fun setApiKeyInput3(apiKeyInput: MutableState<String>, value: String) {
    apiKeyInput.value = value
}

private fun finishLegacyVoice(
    legacyEngine: LegacyEngine,
    selectedLegacyForVoice: MutableState<LegacyEngine.LegacyProfile?>,
    currentScreen: MutableState<Screen>
) {
    // Requires a legacy chosen for voice; the !! throws if none is set.
    val legacy = selectedLegacyForVoice.value!!
    // Stats are updated before the selection is cleared, because clearing it drops the only
    // reference to the id.
    legacyEngine.updateConversationStats(legacy.id)
    selectedLegacyForVoice.value = null
    currentScreen.value = Screen.LEGACY_MENU
}
