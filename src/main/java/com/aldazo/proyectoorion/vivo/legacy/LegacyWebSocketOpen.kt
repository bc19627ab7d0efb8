/*
 * On websocket open, only calls sendInitialization.
 */
package com.aldazo.proyectoorion.vivo.legacy

internal fun LegacyConversationEngine.handleWebSocketOpen() {
    sendInitialization()
}
