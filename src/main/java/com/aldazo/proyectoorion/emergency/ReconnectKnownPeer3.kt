package com.aldazo.proyectoorion.emergency

/**
 * Same as the other reconnect helper: hands the address and peer id unchanged to connectTcp.
 */
internal suspend fun MeshEmergency.reconnectKnownPeer3(ip: String, id: String) {
    connectTcp(ip, id)
}
