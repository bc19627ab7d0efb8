/*
 * Reconnects to a known peer by passing its ip and id unchanged to connectTcp.
 */
package com.aldazo.proyectoorion.emergency

internal suspend fun MeshEmergency.reconnectKnownPeer(ip: String, id: String) {
    connectTcp(ip, id)
}
