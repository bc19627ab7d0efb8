/*
 * Runs the whole app from one activity: MainActivity owns a BrainViewModel and a flag set by
 * launch intents, and OrionApp keeps the current Screen and each area's state in remembered
 * MutableStates. A when renders one screen per value of currentScreen, and dialogs and the memory
 * overlay are drawn after it. Screens report events through lambdas that change those states, and
 * the private helpers at the end take the same MutableStates as parameters so they can move
 * between screens. Legacy creation hands the new profile's name and id to the voice step through
 * the orion_legacy_temp preferences, so that write must come before LEGACY_VOICE is shown. API
 * keys are read from model.dataManager, edited in dialogs and saved back through it.
 */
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
    /**
     * viewModels() ties the model to the activity, so it outlives configuration changes. It is the
     * only model OrionApp receives.
     */
    private val model: BrainViewModel by viewModels()
    /**
     * This is Compose state, so setting it from onNewIntent recomposes the content and reaches
     * OrionApp. OrionApp sets it back to false through the callback after it navigates, so the
     * next notification tap changes the value again and fires the effect again.
     */
    private val navigateToEmergency = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the first composition already sees the flag when the
        // notification starts the app.
        handleIntent(intent)
        setContent {
            OrionTheme {
                OrionApp(model, navigateToEmergency.value) { navigateToEmergency.value = false }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // An intent delivered to an activity that already exists arrives here instead of in
        // onCreate, so the flag is checked for it too.
        handleIntent(intent)
    }

    // EmergencyService's notification opens the app with open_emergency = true.
    private fun handleIntent(intent: Intent?) {
        // A missing extra reads as false. This only ever sets the flag to true; clearing it is
        // left to OrionApp's callback.
        if (intent?.getBooleanExtra("open_emergency", false) == true) navigateToEmergency.value = true
    }
}

/**
 * All navigation state lives in remember blocks here, so it lasts across recompositions but not
 * past this composable leaving composition. currentScreen picks the branch to render, and every
 * helper below changes it.
 */
@Composable
fun OrionApp(model: BrainViewModel, navigateToEmergency: Boolean = false, onEmergencyNavigationHandled: () -> Unit = {}) {
    // The start screen is chosen once, when the state is first remembered. LANGUAGE is used while
    // no language code is stored, ENGINE_SELECT otherwise, and later changes to languageCode do
    // not move it.
    val currentScreen = remember { mutableStateOf(if (model.languageCode == null) Screen.LANGUAGE else Screen.ENGINE_SELECT) }
    val showMemory = remember { mutableStateOf(false) }
    val returnToVivo = remember { mutableStateOf(false) }
    val cameFromVivo = remember { mutableStateOf(false) }
    val selectedProvider = remember { mutableStateOf(CloudProvider.OPENAI) }
    val memoryInitialTab = remember { mutableStateOf(MemoryTab.AI_MIND) }
    // Holds the legacy chosen in the memory LEGACY tab. null means the chat speaks as no legacy.
    val activeLegacyId = remember { mutableStateOf<String?>(null) }
    // ── states of the area screens ──
    // legacy
    val context = LocalContext.current
    val legacyScope = rememberCoroutineScope()
    // Rebuilt on every recomposition, so a language change shows up at once.
    val legacyStrings = getLegacyStrings(model.uiStrings.langCode)
    // Starts from the stored ElevenLabs key, or "" when none is stored or dataManager is null. A
    // blank key makes the talk and clone actions open a key dialog first.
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
    val legacyCloneKeyDialog = remember { mutableStateOf(false) }
    val legacyCloneKeyInput = remember { mutableStateOf("") }
    val legacyTalkKeyDialog = remember { mutableStateOf(false) }
    val legacyTalkKeyInput = remember { mutableStateOf("") }
    // remember is keyed on the key value, so saving a new key in any dialog builds a new engine
    // that uses it. The callback writes engine events into the states above, and those states
    // drive the screens and the recording and cloning display.
    val legacyEngine = remember(legacyKey.value) {
        LegacyEngine(context, legacyKey.value, object : LegacyCallback {
            override fun onPersonalLegacyStarted(userName: String) { legacyUserName.value = userName; currentScreen.value = Screen.LEGACY_CREATE }
            override fun onMemorialQuestionnaireStarted() { currentScreen.value = Screen.LEGACY_QUESTIONNAIRE }
            override fun onRecordingStarted() { legacyRecording.value = true; legacyCloningMessage.value = "" }
            override fun onRecordingProgress(seconds: Int, targetSeconds: Int) {
                // Progress is a fraction: 15 recorded seconds of a 60-second target gives 0.25.
                legacyRecordedSeconds.value = seconds; legacyRecordingProgress.value = seconds.toFloat() / targetSeconds
            }
            override fun onRecordingStopped(totalSeconds: Int) { legacyRecording.value = false; legacyRecordedSeconds.value = totalSeconds }
            override fun onProcessingStarted(message: String) { legacyCloning.value = true; legacyCloningMessage.value = message }
            override fun onVoiceCloned(voiceId: String, voiceName: String) { legacyCloning.value = false; legacyCloningMessage.value = "✓ $voiceName" }
            // A null error clears the message rather than leaving the old one.
            override fun onError(error: String?) { legacyCloning.value = false; legacyCloningMessage.value = error ?: "" }
            // A successful import closes the dialog, clears any earlier error and selects the
            // restored legacy in the menu.
            override fun onLegacyRestored(legacy: LegacyEngine.LegacyProfile) {
                legacyShowImport.value = false; legacyImportError.value = ""; legacySelected.value = legacy
            }
        })
    }
    // Collects from whichever engine is current, so the list follows the engine after a key
    // change.
    val legacyList = legacyEngine.legacies.collectAsState()
    // A cancelled picker gives a null uri and does nothing. A null result from importLegacyFromUri
    // counts as failure and shows the error in the dialog, which stays open.
    val legacyImportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null && legacyEngine.importLegacyFromUri(uri) == null) legacyImportError.value = model.uiStrings.importFromFileError
    }
    // Recording starts only if the permission is granted; a denial leaves the screen as it was.
    val legacyMicPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) legacyEngine.startVoiceRecording()
    }
    // vivo
    val vivoStrings = getVivoStrings(model.uiStrings.langCode)
    val vivoMenuStrings = VivoMenuStringsProvider.getStrings(model.uiStrings.langCode)
    // null or blank means the assistant has no key, and the VIVO menu asks for one first.
    val openaiKey = remember { mutableStateOf(model.dataManager?.getApiKey(CloudProvider.OPENAI)) }
    val showApiKeyDialog = remember { mutableStateOf(false) }
    val vivoApiKeyInput = remember { mutableStateOf<String?>("") }
    val vivoElevenLabsKey = remember { mutableStateOf(model.dataManager?.getElevenLabsKey()) }
    val showElevenLabsKeyDialog = remember { mutableStateOf(false) }
    val vivoElevenLabsKeyInput = remember { mutableStateOf("") }
    val vivoAgentIdInput = remember { mutableStateOf(model.dataManager?.getElevenLabsAgentId() ?: "") }
    // The screen opened after the ElevenLabs key dialog saves. openWithElevenLabs sets it before
    // showing the dialog.
    val elevenLabsTarget = remember { mutableStateOf(Screen.VIVO) }
    // Loaded once here and loaded again each time VIVO is entered.
    val essenceProfile = remember { mutableStateOf(VoiceEssenceEngine.loadProfile(context)) }
    // Keyed on currentScreen, so the facts are read again from model.memoryJson on every screen
    // change, and ESSENCE_MODE gets the memory as it is when entered.
    val vivoMemory = remember(currentScreen.value) { mutableStateOf(OrionVivoEngine.userMemoryOf(model.memoryJson, model.uiStrings.langCode)) }
    // Inner voice needs the ElevenLabs key: without it the dialog asks for it first.
    val openWithElevenLabs: (Screen) -> Unit = { target ->
        if (vivoElevenLabsKey.value.isNullOrBlank()) { elevenLabsTarget.value = target; showElevenLabsKeyDialog.value = true }
        else currentScreen.value = target
    }
    // memory: the legacy chosen in the memory LEGACY tab, that the chat speaks as
    val activeLegacyName = remember { derivedStateOf { legacyNameFor(context, activeLegacyId) } }
    // legacyNameFor reads activeLegacyId.value inside derivedStateOf, so changing the id
    // recomputes the name, and this effect copies each new name into the model.
    LaunchedEffect(activeLegacyName.value) { model.activeLegacyName = activeLegacyName.value }

    // Keyed on the Boolean, so it runs when true arrives. It jumps to EMERGENCY, then resets the
    // activity flag so a later true counts as a new change.
    LaunchedEffect(navigateToEmergency) {
        if (navigateToEmergency) { currentScreen.value = Screen.EMERGENCY; onEmergencyNavigationHandled() }
    }
    // On LANGUAGE and ENGINE_SELECT, with no overlay open, the handler is off and system back goes
    // to the activity's default handling.
    BackHandler(enabled = showMemory.value || currentScreen.value !in setOf(Screen.LANGUAGE, Screen.ENGINE_SELECT)) {
        onScreenBack(model, showMemory, currentScreen, returnToVivo)
    }
    when (currentScreen.value) {
        // The chosen code is saved in the model before moving on, so later screens read the new
        // language.
        Screen.LANGUAGE -> ScreenLanguage { code -> model.setLanguage(code); currentScreen.value = Screen.ENGINE_SELECT }
        Screen.ENGINE_SELECT -> ScreenEngineSelect(model) { currentScreen.value = it }
        // The first lambda picks a provider directly and opens CHAT or SETUP_API. The second opens
        // that provider's model list.
        Screen.CLOUD_PROVIDERS -> ScreenCloudProviders(model, { onProviderSelected(model, selectedProvider, currentScreen, it) }) {
            selectedProvider.value = it; currentScreen.value = Screen.PROVIDER_MODELS
        }
        Screen.PROVIDER_MODELS -> ScreenProviderModels(model, selectedProvider.value) {
            // After a model is picked, the same routing applies: CHAT with a stored key, SETUP_API
            // without one.
            onProviderSelected(model, selectedProvider, currentScreen, selectedProvider.value)
        }
        Screen.SETUP_API -> ScreenSetupApi(model, selectedProvider.value) {
            // Returns to VIVO only when the OpenAI setup was opened from the VIVO key dialog.
            // Every other case goes to CHAT.
            afterProviderChosen(selectedProvider.value, cameFromVivo, currentScreen)
        }
        // onNewConversation clears the active legacy before starting a new chat. onChangeModel
        // first copies the model's provider into selectedProvider, so the model list shows the
        // provider now in use.
        Screen.CHAT -> ScreenChat(model,
            onShowMemory = { showMemory.value = true },
            onNewConversation = { startChatWithoutLegacy(model, activeLegacyId) },
            onChangeModel = { selectedProvider.value = model.selectedCloudProvider; currentScreen.value = Screen.PROVIDER_MODELS },
            onChangeProvider = { currentScreen.value = Screen.CLOUD_PROVIDERS })
        Screen.LOCAL_MODELS -> ScreenLocalModels(model) { currentScreen.value = Screen.CHAT }
        // Picking a legacy here updates activeLegacyId, which flows through the derived name into
        // the model.
        Screen.MEMORY -> ScreenMemory(model, memoryInitialTab.value, activeLegacyId.value) { activeLegacyId.value = it }
        Screen.VIVO -> {
            // LaunchedEffect(Unit) runs again each time VIVO enters composition, so keys and the
            // essence profile saved on other screens are read again.
            LaunchedEffect(Unit) {
                openaiKey.value = model.dataManager?.getApiKey(CloudProvider.OPENAI)
                vivoElevenLabsKey.value = model.dataManager?.getElevenLabsKey()
                essenceProfile.value = VoiceEssenceEngine.loadProfile(context)
            }
            // The menu receives whether an OpenAI key exists, whether an essence profile exists
            // and how many legacies are loaded.
            ScreenVivo(vivoMenuStrings, !openaiKey.value.isNullOrBlank(), essenceProfile.value != null, legacyList.value.size,
                onAssistant = {
                    if (openaiKey.value.isNullOrBlank()) showApiKeyDialog.value = true
                    else currentScreen.value = Screen.VIVO_ASSISTANT
                },
                onInnerVoice = { openWithElevenLabs(if (essenceProfile.value == null) Screen.ESSENCE_SETUP else Screen.ESSENCE_MODE) },
                // Legacy asks for the ElevenLabs key itself, when it clones or talks.
                onLegacy = { currentScreen.value = Screen.LEGACY_MENU },
                onBack = { onScreenBack(model, showMemory, currentScreen, returnToVivo) })
        }
        // A null OpenAI key is passed as "".
        Screen.VIVO_ASSISTANT -> ScreenVivoAssistant(openaiKey.value ?: "", model.uiStrings.langCode, vivoMenuStrings.backText) {
            onScreenBack(model, showMemory, currentScreen, returnToVivo)
        }
        // The second argument is a function that supplies the user's messages when the setup calls
        // it. On completion the new profile is kept and ESSENCE_MODE opens.
        Screen.ESSENCE_SETUP -> ScreenEssenceSetup(vivoElevenLabsKey.value ?: "", { userMessagesOf(model.dataManager) }, {
            essenceProfile.value = it; currentScreen.value = Screen.ESSENCE_MODE
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        // With no essence profile, let returns null and this branch draws nothing. Facts are
        // passed as lines such as "- likes tea".
        Screen.ESSENCE_MODE -> essenceProfile.value?.let { profile ->
            ScreenEssenceMode(vivoElevenLabsKey.value ?: "", profile, vivoMemory.value.facts.joinToString("\n") { "- $it" },
                model.dataManager?.getElevenLabsAgentId(), model.uiStrings.langCode) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        }
        Screen.LEGACY_MENU -> {
            // Legacies are loaded again on every entry to the menu, so profiles created by other
            // engine instances appear.
            LaunchedEffect(Unit) { legacyEngine.loadLegacies() }
            // onTalk copies the selected legacy into legacyForVoice before checking the key, so
            // the talk key dialog can go straight to the conversation after saving. Export and
            // delete expect a legacy to be selected.
            ScreenLegacyMenu(legacyStrings, vivoMenuStrings, model.uiStrings,
                legacyList.value, legacySelected.value,
                onSelect = { legacySelected.value = it },
                onCreateMine = { legacyEngine.startPersonalLegacy(it) },
                onLovedOne = { legacyEngine.startMemorialQuestionnaire() },
                onTalk = {
                    legacyForVoice.value = legacySelected.value
                    if (legacyKey.value.isBlank()) legacyTalkKeyDialog.value = true
                    else currentScreen.value = Screen.LEGACY_CONVERSATION
                },
                onExport = { exportSelectedLegacy(legacyEngine, context, legacySelected) },
                onDelete = { deleteSelectedLegacy(legacyEngine, legacySelected) },
                onImport = { legacyImportError.value = ""; legacyShowImport.value = true },
                onBack = { onScreenBack(model, showMemory, currentScreen, returnToVivo) })
        }
        // createPersonalLegacy stores the profile and the temporary voice data, then switches to
        // LEGACY_VOICE.
        Screen.LEGACY_CREATE -> ScreenCreatePersonalLegacy(legacyStrings, legacyUserName.value, { memories, personality, messages ->
            createPersonalLegacy(context, legacyKey.value, legacyUserName.value, legacyStrings, currentScreen, memories, personality, messages.toMutableList())
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        // The legacy is created first. Its name, id and MEMORIAL type are then written to the temp
        // preferences, and the screen changes only after that, because LEGACY_VOICE reads them.
        Screen.LEGACY_QUESTIONNAIRE -> ScreenLegacyQuestionnaire(legacyStrings, vivoMenuStrings.backText, { legacy ->
            legacyEngine.createLegacy(legacy)
            // apply() updates the in-memory preferences at once, so the next composition's read
            // sees the new values even before the disk write ends.
            context.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE).edit()
                .putString("temp_name", legacy.name).putString("temp_legacy_id", legacy.id).putString("temp_type", "MEMORIAL").apply()
            currentScreen.value = Screen.LEGACY_VOICE
        }) { onScreenBack(model, showMemory, currentScreen, returnToVivo) }
        Screen.LEGACY_VOICE -> {
            // Read on every recomposition. Missing values become "".
            val temp = context.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE)
            val tempName = temp.getString("temp_name", null) ?: ""
            val tempLegacyId = temp.getString("temp_legacy_id", null) ?: ""
            // Keyed on the legacy id, so recording progress and messages reset when a different
            // legacy enters the voice step. Returning with the same id keeps them.
            LaunchedEffect(tempLegacyId) { legacyRecordedSeconds.value = 0; legacyRecordingProgress.value = 0f; legacyCloningMessage.value = "" }
            // Recording checks the microphone permission first. Cloning needs a key, and saving
            // the clone key dialog does not start the session, so the user presses clone again.
            ScreenLegacyVoice(legacyStrings, tempName, legacyRecording.value, legacyRecordingProgress.value,
                legacyRecordedSeconds.value, legacyCloning.value, legacyCloningMessage.value,
                onRecord = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) legacyEngine.startVoiceRecording()
                    else legacyMicPermission.launch(Manifest.permission.RECORD_AUDIO)
                },
                onStop = { legacyEngine.stopVoiceRecording() },
                onClone = {
                    if (legacyKey.value.isBlank()) legacyCloneKeyDialog.value = true
                    else startLegacyVoiceSession(legacyScope, legacyEngine, tempName, tempLegacyId, currentScreen)
                },
                onSkip = { currentScreen.value = Screen.LEGACY_MENU })
        }
        // With legacyForVoice null, nothing is drawn. Ending the conversation updates the stats,
        // clears the legacy and returns to the menu.
        Screen.LEGACY_CONVERSATION -> legacyForVoice.value?.let { legacy ->
            ScreenLegacyConversation(legacyStrings, legacy, legacyKey.value, model.uiStrings.langCode) {
                finishLegacyVoice(legacyEngine, legacyForVoice, currentScreen)
            }
        }
        // Reached from the notification intent; back from here goes to ENGINE_SELECT.
        Screen.EMERGENCY -> ScreenEmergency(model.uiStrings.langCode)
    }
    // ── overlays and dialogs ──
    // chat: the memory overlay opened from CHAT
    if (showMemory.value) ScreenMemory(model, memoryInitialTab.value, activeLegacyId.value) { activeLegacyId.value = it }
    // legacy: import a legacy file; the ElevenLabs key before cloning and before talking
    if (legacyShowImport.value) LegacyImportDialog(model.uiStrings, legacyImportError.value,
        { legacyImportLauncher.launch(arrayOf("application/json", "*/*")) }) { legacyShowImport.value = false }
    // The label and link pair shared by all three ElevenLabs key dialogs.
    val elevenLabsKeyLink = vivoStrings.getApiKeyElevenLabs to "https://elevenlabs.io/app/settings/api-keys"
    // Saving trims and stores the key. The new legacyKey value rebuilds legacyEngine through its
    // remember key, and the screen stays on LEGACY_VOICE.
    if (legacyCloneKeyDialog.value) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        legacyCloneKeyInput.value, { legacyCloneKeyInput.value = it }, elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            legacyKey.value = legacyCloneKeyInput.value.trim()
            model.dataManager?.saveElevenLabsKey(legacyKey.value)
            legacyCloneKeyDialog.value = false
        }, onDismiss = { legacyCloneKeyDialog.value = false })
    // Unlike the clone dialog, saving here also opens the conversation, using the legacy that
    // onTalk stored in legacyForVoice.
    if (legacyTalkKeyDialog.value) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        legacyTalkKeyInput.value, { legacyTalkKeyInput.value = it }, elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            legacyKey.value = legacyTalkKeyInput.value.trim()
            model.dataManager?.saveElevenLabsKey(legacyKey.value)
            legacyTalkKeyDialog.value = false
            currentScreen.value = Screen.LEGACY_CONVERSATION
        }, onDismiss = { legacyTalkKeyDialog.value = false })
    // vivo: the OpenAI key of the assistant (or the cloud setup, which returns to VIVO), and the
    // ElevenLabs key (+ optional agent id) of inner voice and legacy
    if (showApiKeyDialog.value) VivoKeyDialog(vivoStrings.requiresOpenAI, vivoStrings.needOpenAIKey, vivoStrings.apiKeyOpenAI,
        vivoApiKeyInput.value ?: "", { vivoApiKeyInput.value = it },
        vivoStrings.getApiKeyOpenAI to "https://platform.openai.com/api-keys", vivoStrings.save, vivoStrings.cancel,
        onSave = {
            openaiKey.value = vivoApiKeyInput.value?.trim()
            model.dataManager?.saveApiKey(CloudProvider.OPENAI, openaiKey.value ?: "")
            showApiKeyDialog.value = false
            currentScreen.value = Screen.VIVO_ASSISTANT
        },
        onDismiss = { showApiKeyDialog.value = false },
        extraText = vivoStrings.configureOpenAI,
        onExtra = {
            showApiKeyDialog.value = false
            cameFromVivo.value = true
            onProviderSelected(model, selectedProvider, currentScreen, CloudProvider.OPENAI)
        })
    // Saving stores the trimmed key and agent id and copies the key into legacyKey, so the legacy
    // engine shares it. It then opens the screen kept in elevenLabsTarget.
    if (showElevenLabsKeyDialog.value) VivoKeyDialog(vivoStrings.configureElevenLabs, vivoStrings.elevenLabsDescription, vivoStrings.apiKey,
        vivoElevenLabsKeyInput.value, { vivoElevenLabsKeyInput.value = it },
        elevenLabsKeyLink, vivoStrings.save, vivoStrings.cancel,
        onSave = {
            vivoElevenLabsKey.value = vivoElevenLabsKeyInput.value.trim()
            model.dataManager?.saveElevenLabsKey(vivoElevenLabsKey.value ?: "")
            model.dataManager?.saveElevenLabsAgentId(vivoAgentIdInput.value.trim())
            legacyKey.value = vivoElevenLabsKey.value ?: ""
            showElevenLabsKeyDialog.value = false
            currentScreen.value = elevenLabsTarget.value
        },
        onDismiss = { showElevenLabsKeyDialog.value = false },
        agentId = vivoAgentIdInput.value, onAgentIdChange = { vivoAgentIdInput.value = it },
        agentLabel = vivoStrings.agentIdOptional, agentHint = vivoStrings.agentIdHint)
}

// Looks up the name of the active legacy profile in the stored JSON list; null if missing or unreadable.
private fun legacyNameFor(ctx: Context, activeLegacyId: MutableState<String?>): String? {
    // With no active id it returns null without touching preferences.
    val id = activeLegacyId.value ?: return null
    return try {
        // Mode 0 is MODE_PRIVATE. Any parse error, or an entry without an id or name, ends in the
        // catch and gives null. With duplicate ids the first match wins.
        ctx.getSharedPreferences("orion_legacy", 0)
            .getString("legacies", null)
            ?.let { JSONArray(it).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.getString("id") == id }?.getString("name") } }
    } catch (_: Exception) { null }
}

// Back navigation: closes the memory overlay first, otherwise steps back from the current screen.
private fun onScreenBack(viewModel: BrainViewModel, showMemory: MutableState<Boolean>, currentScreen: MutableState<Screen>, returnToVivo: MutableState<Boolean>) {
    // An open memory overlay closes first and takes that back press, whatever screen is
    // underneath.
    if (showMemory.value) showMemory.value = false
    else when (currentScreen.value) {
        // Leaving the chat also starts a new chat, and goes to the local or cloud picker depending
        // on the model's mode.
        Screen.CHAT -> { currentScreen.value = if (viewModel.isLocalMode()) Screen.LOCAL_MODELS else Screen.CLOUD_PROVIDERS; viewModel.startNewChat() }
        Screen.LOCAL_MODELS -> currentScreen.value = Screen.ENGINE_SELECT
        Screen.SETUP_API -> currentScreen.value = Screen.CLOUD_PROVIDERS
        Screen.PROVIDER_MODELS -> currentScreen.value = Screen.CLOUD_PROVIDERS
        Screen.CLOUD_PROVIDERS -> currentScreen.value = Screen.ENGINE_SELECT
        Screen.VIVO -> currentScreen.value = Screen.ENGINE_SELECT
        Screen.VIVO_ASSISTANT -> currentScreen.value = Screen.VIVO
        Screen.ESSENCE_SETUP -> currentScreen.value = Screen.VIVO
        Screen.ESSENCE_MODE -> currentScreen.value = Screen.VIVO
        Screen.LEGACY_MENU -> currentScreen.value = Screen.VIVO
        Screen.LEGACY_CREATE -> currentScreen.value = Screen.LEGACY_MENU
        Screen.LEGACY_QUESTIONNAIRE -> currentScreen.value = Screen.LEGACY_MENU
        // Back from the voice step always goes to the questionnaire, whatever temp_type was
        // stored.
        Screen.LEGACY_VOICE -> currentScreen.value = Screen.LEGACY_QUESTIONNAIRE
        Screen.LEGACY_CONVERSATION -> currentScreen.value = Screen.LEGACY_MENU
        Screen.EMERGENCY -> currentScreen.value = Screen.ENGINE_SELECT
        // Returns to VIVO once when returnToVivo is set and clears it; otherwise goes to CHAT.
        Screen.MEMORY -> if (returnToVivo.value) { returnToVivo.value = false; currentScreen.value = Screen.VIVO } else currentScreen.value = Screen.CHAT
        else -> {}
    }
}

/**
 * Sets the UI state and the model's provider together, then opens CHAT if a key is stored for it,
 * or SETUP_API if not.
 */
private fun onProviderSelected(viewModel: BrainViewModel, selectedProvider: MutableState<CloudProvider>, currentScreen: MutableState<Screen>, provider: CloudProvider) {
    selectedProvider.value = provider
    viewModel.selectCloudProvider(provider)
    currentScreen.value = when {
        viewModel.hasApiKeyFor(provider) -> Screen.CHAT
        else -> Screen.SETUP_API
    }
}

private fun afterProviderChosen(provider: CloudProvider, cameFromVivo: MutableState<Boolean>, currentScreen: MutableState<Screen>) {
    // cameFromVivo is cleared when it is used, so later setups return to CHAT.
    currentScreen.value = when {
        cameFromVivo.value && provider == CloudProvider.OPENAI -> { cameFromVivo.value = false; Screen.VIVO }
        else -> Screen.CHAT
    }
}

private fun startChatWithoutLegacy(viewModel: BrainViewModel, activeLegacyId: MutableState<String?>) {
    // Cleared before startNewChat. The model's activeLegacyName follows only when the derived name
    // recomposes, after the new chat has started.
    activeLegacyId.value = null
    viewModel.startNewChat()
}

// ── Legacy: Selected legacy actions ─────────────────────────────────────────

private fun exportSelectedLegacy(legacyEngine: LegacyEngine, ctx: Context, selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>) {
    // Needs a selected legacy: the !! throws if there is none. The toast appears only when a file
    // is returned.
    val file = legacyEngine.exportLegacyToFile(selectedLegacy.value!!.id)
    file?.let { Toast.makeText(ctx, "Legado exportado a: ${it.name}", Toast.LENGTH_LONG).show() }
}

private fun deleteSelectedLegacy(legacyEngine: LegacyEngine, selectedLegacy: MutableState<LegacyEngine.LegacyProfile?>) {
    // The selection is cleared after deleting, so the menu no longer points at the removed
    // profile.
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
    // A separate engine with an empty callback stores the profile, so no UI state changes from its
    // events. The menu sees the profile when loadLegacies runs on its next entry.
    val legacyEngine = LegacyEngine(ctx, elevenLabsKey, object : LegacyCallback {})
    // The id is "personal_" followed by the current epoch milliseconds. The created and updated
    // times and the count start at the current time, null and 0.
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
    // Written before the screen switch, because LEGACY_VOICE reads the name and id from these
    // preferences.
    ctx.getSharedPreferences("orion_legacy_temp", Context.MODE_PRIVATE).edit()
        .putString("temp_name", userName)
        .putString("temp_legacy_id", newLegacy.id)
        .putString("temp_type", "PERSONAL")
        .apply()
    currentScreen.value = Screen.LEGACY_VOICE
}

// ── Legacy: Voice session ────────────────────────────────────────────────────

private fun startLegacyVoiceSession(
    scope: CoroutineScope,
    legacyEngine: LegacyEngine,
    tempName: String,
    tempLegacyId: String,
    currentScreen: MutableState<Screen>
) {
    // The scope comes from rememberCoroutineScope, so the task is cancelled if OrionApp leaves
    // composition. It runs on the main thread, where it can change currentScreen.
    scope.launch(Dispatchers.Main) {
        legacyVoiceTask(legacyEngine, tempName, tempLegacyId, currentScreen)
    }
}

private fun finishLegacyVoice(
    legacyEngine: LegacyEngine,
    selectedLegacyForVoice: MutableState<LegacyEngine.LegacyProfile?>,
    currentScreen: MutableState<Screen>
) {
    // Needs legacyForVoice to be set: the !! throws if it is null. Stats are updated before the
    // legacy is cleared and the screen returns to the menu.
    val legacy = selectedLegacyForVoice.value!!
    legacyEngine.updateConversationStats(legacy.id)
    selectedLegacyForVoice.value = null
    currentScreen.value = Screen.LEGACY_MENU
}
