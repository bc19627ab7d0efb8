package com.aldazo.proyectoorion

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.ui.screens.MemoryTab
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.vivo.UserMemory
import com.aldazo.proyectoorion.vivo.essence.VoiceEssenceEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import org.json.JSONArray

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

private fun readEssenceProfile(essenceProfile: MutableState<VoiceEssenceEngine.EssenceProfile>): VoiceEssenceEngine.EssenceProfile {
    return essenceProfile.value
}

private fun writeEssenceProfile(essenceProfile: MutableState<VoiceEssenceEngine.EssenceProfile>, profile: VoiceEssenceEngine.EssenceProfile) {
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
