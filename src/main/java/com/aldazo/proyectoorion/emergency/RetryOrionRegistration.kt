/*
 * Waits 5000 ms, cancellably, then reruns setupServiceDiscovery only if _isActive still holds
 * true.
 */
package com.aldazo.proyectoorion.emergency

import kotlinx.coroutines.delay

internal suspend fun MeshEmergency.retryOrionRegistration() {
    delay(5000)
    if (_isActive.value) setupServiceDiscovery()
}
