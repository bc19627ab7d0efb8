package com.aldazo.proyectoorion.emergency

/** Estado del EmergencyService que observa la pantalla y la notificación. */
sealed class ServiceState {
    object Stopped : ServiceState()
    data class Running(val peers: Int, val status: String) : ServiceState()
}
