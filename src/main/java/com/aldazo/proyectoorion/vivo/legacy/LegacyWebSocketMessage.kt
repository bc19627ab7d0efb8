/*
 * Passes every websocket text message unchanged to handleServerEvent.
 */
package com.aldazo.proyectoorion.vivo.legacy

internal suspend fun LegacyConversationEngine.handleWebSocketMessage(text: String) {
    handleServerEvent(text)
}
