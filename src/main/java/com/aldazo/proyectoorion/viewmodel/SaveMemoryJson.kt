package com.aldazo.proyectoorion.viewmodel

import org.json.JSONObject

/** Stores the memory JSON and saves it through the data manager. */
internal fun BrainViewModel.saveMemoryJson(memory: JSONObject) {
    // The in-memory copy is updated even when dataManager is null and nothing is persisted.
    memoryJson = memory.toString()
    dataManager?.guardarMemoria(memoryJson)
}
