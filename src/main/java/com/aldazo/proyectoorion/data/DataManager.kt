package com.aldazo.proyectoorion.data

import android.content.Context

/** Everything the app keeps on the device: language, API keys, memory, conversations. */
class DataManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("orion_data", Context.MODE_PRIVATE)

    fun getLanguage(): String? = prefs.getString("language", null)

    fun saveLanguage(code: String) {
        prefs.edit().putString("language", code).apply()
    }
}
