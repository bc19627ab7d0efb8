/*
 * Listener interface for receiving VivoState changes, a loaded UserMemory, and error messages as
 * plain text.
 */
package com.aldazo.proyectoorion.vivo

interface OrionVivoCallback {
    fun onStateChanged(state: OrionVivoEngine.VivoState)
    fun onMemoryLoaded(memory: UserMemory)
    fun onError(error: String)
}
