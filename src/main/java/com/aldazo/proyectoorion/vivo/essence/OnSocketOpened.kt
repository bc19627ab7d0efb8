/*
 * Sends the initialization message once the WebSocket connection opens.
 */
package com.aldazo.proyectoorion.vivo.essence

internal suspend fun EssenceConversationEngine.onSocketOpened() {
    sendInitialization()
}
