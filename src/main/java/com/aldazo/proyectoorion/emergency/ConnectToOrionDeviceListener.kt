/*
 * Handles the result of a Wi-Fi Direct connect request to one device: success only logs, while
 * failure sets an error status and schedules a delayed retry.
 */
package com.aldazo.proyectoorion.emergency

import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ConnectToOrionDeviceListener(
    private val device: WifiP2pDevice,
    private val emergency: MeshEmergency
) : WifiP2pManager.ActionListener {
    override fun onSuccess() {
        Log.d("Mesh", "✅ Solicitud de conexión enviada a ${device.deviceName}")
        Log.d("Mesh", "   ⏳ Esperando confirmación del otro dispositivo...")
        // El onSuccess aquí solo indica que se envió la solicitud
    }

    override fun onFailure(reason: Int) {
        Log.e("Mesh", "❌ Error conectando: ${emergency.reasonStr(reason)}")
        emergency._status.value = "Error conexión"
        // Reintentar en 10 segundos
        emergency.scope.launch {
            delay(10000)
            // Ten seconds later the address leaves attemptedAddresses before the check reruns, so
            // the device is no longer marked as tried.
            emergency.attemptedAddresses.remove(device.deviceAddress)
            emergency.checkAndConnectToOrions()
        }
    }
}
