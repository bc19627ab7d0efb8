package com.aldazo.proyectoorion.emergency

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Port 0 lets the OS choose an unused port. The socket is closed before returning, so the mesh can
 * bind that port itself.
 */
internal fun freePort() = ServerSocket(0).use { it.localPort }

/** A second phone: its own identity (prefs) and its own TCP port on loopback. */
internal fun mesh(name: String) = MeshEmergency(app, freePort(), "mesh_$name").apply { activate() }

/**
 * Polls every 50 ms until the condition holds or the timeout passes. The assertion checks the
 * condition once more, so a condition that becomes true right at the deadline still passes.
 */
internal fun await(what: String, timeoutMs: Long = 10000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!cond() && System.currentTimeMillis() < end) Thread.sleep(50)
    assertTrue("timed out: $what", cond())
}

/** Runs the intent that the app handed to startService / startForegroundService, as Android would. */
internal fun runStartedService(controller: ServiceController<EmergencyService>? = null): ServiceController<EmergencyService> {
    // Runs the main looper's queued work first, so a start request the app posted there reaches
    // the shadow before it is read.
    shadowOf(Looper.getMainLooper()).idle()
    val intent: Intent = shadowOf(app).nextStartedService
    // startCommand takes (flags, startId). A reused controller gets start id 2, a freshly built
    // service gets 1.
    return controller?.withIntent(intent)?.startCommand(0, 2)
        ?: Robolectric.buildService(EmergencyService::class.java, intent).create().startCommand(0, 1)
}

/** Static state outlives a Robolectric test: drop the mesh singleton and the service state. */
internal fun resetEmergency() {
    // Reads the private static singleton by reflection, and stops the mesh before dropping it so
    // its port and work end with the test.
    val field = MeshEmergency::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as MeshEmergency?)?.deactivate()
    field.set(null, null)
    // The service's state flow is static too, so it is forced back to Stopped for the next test.
    @Suppress("UNCHECKED_CAST")
    val state = EmergencyService::class.java.getDeclaredField("_serviceState").apply { isAccessible = true }.get(null) as MutableStateFlow<ServiceState>
    state.value = ServiceState.Stopped
}
