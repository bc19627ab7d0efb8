/*
 * Waits 3000 ms, cancellably, then restarts startServiceDiscovery only if _isActive still holds
 * true.
 */
package com.aldazo.proyectoorion.emergency

import kotlinx.coroutines.delay

internal suspend fun MeshEmergency.retryServiceDiscovery() {
    delay(3000)
    if (_isActive.value) startServiceDiscovery()
}
