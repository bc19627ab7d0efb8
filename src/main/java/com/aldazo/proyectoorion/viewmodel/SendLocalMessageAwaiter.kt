package com.aldazo.proyectoorion.viewmodel

import kotlinx.coroutines.CompletableDeferred

// Espera el resultado de la generación local
class SendLocalMessageAwaiter internal constructor(private val result: CompletableDeferred<String>) {
    /**
     * Suspends until the deferred completes; if it completes exceptionally or is cancelled, that
     * failure is rethrown here.
     */
    suspend fun await(): String = result.await()
}
