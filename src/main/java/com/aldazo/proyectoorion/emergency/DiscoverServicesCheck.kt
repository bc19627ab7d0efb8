/*
 * Waits three seconds after discovery, then runs the Orion connection check.
 */
package com.aldazo.proyectoorion.emergency

import kotlinx.coroutines.delay

internal suspend fun MeshEmergency.checkAndConnectAfterDiscovery() {
    delay(3000)
    checkAndConnectToOrions()
}
