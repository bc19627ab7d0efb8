/*
 * Answers a server ping with a pong that carries the same event id, after waiting the requested
 * delay.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.util.Log

import kotlinx.coroutines.delay

import org.json.JSONObject

internal suspend fun EssenceConversationEngine.sendPong(pingMs: Int, eventId: Int) {
    try {
        // A zero or negative delay replies at once; if the socket is null, nothing is sent.
        if (pingMs > 0) delay(pingMs.toLong())
        webSocket?.let { ws ->
            ws.send(JSONObject().apply {
                put("type", "pong")
                put("event_id", eventId)
            }.toString())
        }
    } catch (e: Exception) {
        Log.e("EssenceConvo", "Error enviando pong: ${e.message}")
    }
}
