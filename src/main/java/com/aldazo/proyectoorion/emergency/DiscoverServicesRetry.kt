/*
 * Reruns service discovery after three seconds, only while active and not P2P-connected.
 */
package com.aldazo.proyectoorion.emergency

import kotlinx.coroutines.delay

internal suspend fun MeshEmergency.retryDiscoverServices() {
    delay(3000)
    if (_isActive.value && !p2pConnected) {
        discoverServices()
    }
}
