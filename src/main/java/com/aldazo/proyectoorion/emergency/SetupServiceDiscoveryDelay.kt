/*
 * Sets up service discovery after a half-second delay.
 */
package com.aldazo.proyectoorion.emergency

import kotlinx.coroutines.delay

internal suspend fun MeshEmergency.setupServiceDiscoveryAfterDelay() {
    delay(500)
    setupServiceDiscovery()
}
