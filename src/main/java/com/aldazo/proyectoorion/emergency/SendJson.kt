/*
 * Sends json as one newline-terminated line; autoflush pushes it at once, and any thrown exception
 * is swallowed unreported.
 */
package com.aldazo.proyectoorion.emergency

import java.io.PrintWriter
import java.net.Socket

internal fun sendJson(socket: Socket, json: String) {
    try { PrintWriter(socket.getOutputStream(), true).println(json) }
    catch (_: Exception) {}
}
