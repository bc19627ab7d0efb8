package com.aldazo.proyectoorion

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.vivo.legacy.LegacyCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyStrings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    modifiableMessages: MutableList<LegacyEngine.SeedMessage>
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
    scope.launch {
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

// ── Recomposition restarts ───────────────────────────────────────────────────

// Re-runs OrionApp for its restart scope, forcing the changed flag.
private fun orionAppRecompose(
    model: BrainViewModel,
    navigateToEmergency: Boolean,
    onEmergencyNavigationHandled: () -> Unit,
    changed: Int,
    defaults: Int,
    composer: Composer,
    force: Int
) {
    // Bit 0 of the changed mask is the force flag; OR-ing in 1 makes the restarted OrionApp skip
    // nothing and recompose its whole body. The force parameter is unused here, since the bit is
    // always set.
    OrionApp(model, navigateToEmergency, onEmergencyNavigationHandled, composer, updateChangedFlags(changed or 1), defaults)
}

// Re-runs OrionTheme for its restart scope, forcing the changed flag.
private fun orionThemeRecompose(
    content: (Composer, Int) -> Unit,
    changed: Int,
    composer: Composer,
    force: Int
) {
    // Same forced-restart rule as for OrionApp: OR-ing 1 into the changed mask means the restarted
    // OrionTheme cannot skip, so its content lambda runs again. For example, a changed mask of
    // 0b110 becomes 0b111.
    OrionTheme(content, composer, updateChangedFlags(changed or 1))
}
