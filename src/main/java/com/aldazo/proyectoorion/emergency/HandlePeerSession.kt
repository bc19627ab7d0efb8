/*
 * Runs one TCP session with a mesh peer: JSON handshake, registration in the shared maps, initial
 * sync, then each received line goes to process until the mesh stops or the stream ends. On exit a
 * non-duplicate session unregisters itself and may schedule a reconnect.
 */
package com.aldazo.proyectoorion.emergency

import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Maneja sesión con peer - idempotente
internal suspend fun MeshEmergency.handlePeerSession(socket: Socket) {
    val remoteAddr = socket.inetAddress.hostAddress ?: return
    // The IP stays the id when the handshake line is missing or malformed.
    var peerId = remoteAddr

    try {
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

        // Handshake
        writer.println(JSONObject().put("id", myId).put("n", myName).toString())
        // Eight silent seconds throw here, ending the session via catch and finally.
        socket.soTimeout = 8000

        reader.readLine()?.let { line ->
            runCatching { peerId = JSONObject(line).optString("id", remoteAddr) }
        }

        socket.soTimeout = 0

        // A second connection from an already-registered id is closed at once, leaving the live
        // session running.
        if (peers.containsKey(peerId)) {
            socket.close()
            return
        }

        peers[peerId] = socket
        peerLastSeen[peerId] = System.currentTimeMillis()
        knownPeerIps[peerId] = remoteAddr // Guardar IP para reconexión
        updateCount()
        Log.d("Mesh", "✅ PEER CONECTADO: $peerId (${peers.size} total)")

        // Sync inicial
        sync(writer)

        while (_isActive.value && !socket.isClosed) {
            // Thirty silent seconds throw a timeout; a null line means the peer closed.
            socket.soTimeout = 30000
            reader.readLine()?.let {
                peerLastSeen[peerId] = System.currentTimeMillis()
                process(it, peerId)
            } ?: break
        }
    } catch (e: Exception) {
        Log.d("Mesh", "⚠️ Peer $peerId desconectado: ${e.message}")
    } finally {
        // Una conexión duplicada solo cierra su socket: no toca la sesión viva de ese peer
        val duplicate = peers[peerId].let { it != null && it !== socket }
        if (!duplicate) {
            // Removes only if the entry still maps to this socket.
            peers.remove(peerId, socket)
            peerLastSeen.remove(peerId)
            updateCount()
        }
        runCatching { socket.close() }

        // Programar reconexión automática si aún estamos activos
        if (!duplicate && _isActive.value && knownPeerIps.containsKey(peerId)) {
            Log.d("Mesh", "🔄 Programando reconexión a $peerId...")
            scope.launch {
                delay(1000) // Esperar 1 segundo
                knownPeerIps[peerId]?.let { ip ->
                    if (!peers.containsKey(peerId)) {
                        connectTcp(ip, peerId)
                    }
                }
            }
        }
    }
}
