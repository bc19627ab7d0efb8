/*
 * Hands each raw text frame from the socket to handleServerEvent.
 */
package com.aldazo.proyectoorion.vivo.essence

internal suspend fun EssenceConversationEngine.onServerMessage(text: String) {
    handleServerEvent(text)
}
