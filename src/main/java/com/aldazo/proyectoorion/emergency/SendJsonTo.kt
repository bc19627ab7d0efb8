package com.aldazo.proyectoorion.emergency

import java.io.PrintWriter
import java.net.Socket

/**
 * Identical to sendJson: one newline-terminated line per call, exceptions silently dropped.
 */
internal fun sendJsonTo(socket: Socket, json: String) {
    try { PrintWriter(socket.getOutputStream(), true).println(json) }
    catch (_: Exception) {}
}
