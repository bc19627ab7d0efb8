package com.aldazo.proyectoorion.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.data.getStringsForLanguage

/** The app's brain: language, providers and chat, local models, memory. One per activity. */
class BrainViewModel(application: Application) : AndroidViewModel(application) {

    // ── language ──
    var dataManager: DataManager? = DataManager(application)

    /** The chosen UI language code, or null until the user picks one on the LANGUAGE screen. */
    var languageCode by mutableStateOf(dataManager?.getLanguage())
        private set

    var uiStrings by mutableStateOf(getStringsForLanguage(languageCode ?: "ES"))
        private set

    fun setLanguage(code: String) {
        dataManager?.saveLanguage(code)
        languageCode = code
        uiStrings = getStringsForLanguage(code)
    }

    // ── cloud providers and chat (issue 3) ──

    // ── local models (issue 4) ──

    // ── memory, Saturno, backups (issue 5) ──
}
