package com.aldazo.proyectoorion

import android.app.Application

/**
 * Clase Application principal de O.R.I.O.N.
 * Se ejecuta una vez al crear el proceso, antes de cualquier Activity.
 */
class OrionApplication : Application() {

    /**
     * Runs once per process before any Activity; keep super.onCreate() first.
     */
    override fun onCreate() {
        super.onCreate()
    }
}
