/*
 * Answers a server ping with a pong that echoes its event_id, after waiting pingMs when it is
 * positive. Failures are only logged.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.util.Log
import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun LegacyConversationEngine.sendPong(pingMs: Int, eventId: Int) {
    try {
        if (pingMs > 0) {
            delay(pingMs.toLong())
        }
        val pong = JSONObject().apply {
            put("type", "pong")
            put("event_id", eventId)
        }
        webSocket?.send(pong.toString())
    } catch (e: Exception) {
        Log.e("LegacyConvo", "Error enviando pong: ${e.message}")
    }
}
