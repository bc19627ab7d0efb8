package com.aldazo.proyectoorion

import androidx.compose.runtime.MutableState
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine

/**
 * Clona la voz grabada en LEGACY_VOICE y la guarda en el legado recién creado (nombre e id de las
 * prefs temporales). Sólo si la clonación sale bien se vuelve al menú; si falla, el motor lo avisa
 * por onError y la pantalla de voz sigue abierta para reintentar.
 */
internal suspend fun legacyVoiceTask(
    legacyEngine: LegacyEngine,
    tempName: String,
    tempLegacyId: String,
    currentScreen: MutableState<Screen>
) {
    // cloneVoice returns null on failure, and the screen stays put. On success the legacies are
    // reloaded before the switch, so the menu already lists the new one.
    if (legacyEngine.cloneVoice(tempLegacyId, tempName) != null) {
        legacyEngine.loadLegacies()
        currentScreen.value = Screen.LEGACY_MENU
    }
}
