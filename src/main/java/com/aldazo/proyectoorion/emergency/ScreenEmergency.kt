package com.aldazo.proyectoorion.emergency

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionText

/** Pantalla EMERGENCY: encender/apagar la malla, contactos, envío y mensajes recibidos. */
@Composable
fun ScreenEmergency(langCode: String) {
    val context = LocalContext.current
    val strings = getEmergencyStrings(langCode)
    val mesh = remember { MeshEmergency.getInstance(context) }
    val state by EmergencyService.serviceState.collectAsState()
    val messages by mesh.messages.collectAsState()
    val contacts by mesh.contacts.collectAsState()
    val msgText = remember { mutableStateOf("") }
    val encrypted = remember { mutableStateOf(false) }
    val selContact = remember { mutableStateOf<EmergencyContact?>(null) }
    val card = remember(mesh, strings) { EmergencyModeCardContent(mesh, msgText, encrypted, selContact, strings) }
    // Wi-Fi Direct necesita estos permisos en tiempo de ejecución; la malla arranca con lo concedido
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { EmergencyService.start(context) }
    val running = state as? ServiceState.Running

    Column(modifier = Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(strings.title, color = Orange, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            if (running != null) "${strings.peers}: ${running.peers} · ${running.status}" else strings.stopped,
            color = if ((running?.peers ?: 0) > 0) Green else Color.Gray, fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(8.dp))
        Button(
            onClick = { if (running != null) EmergencyService.stop(context) else permissions.launch(meshPermissions()) },
            colors = ButtonDefaults.buttonColors(containerColor = if (running != null) Color.DarkGray else Orange)
        ) { Text(if (running != null) strings.deactivate else strings.activate, color = Color.White) }

        if (running != null) {
            if (contacts.isNotEmpty()) {
                Text(strings.contacts, color = Color.Gray, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
                contacts.forEach { c ->
                    Text("🔒 ${c.name}", color = if (selContact.value?.id == c.id) Green else orionText, fontSize = 14.sp,
                        modifier = Modifier.clickable { selContact.value = c; encrypted.value = true }.padding(vertical = 4.dp))
                }
            }
            Surface(shape = RoundedCornerShape(12.dp), color = orionDarkGrey, modifier = Modifier.padding(vertical = 8.dp)) {
                Column { card(this) }
            }
        }

        if (messages.isEmpty()) Text(strings.noMessages, color = Color.Gray, fontSize = 13.sp)
        messages.forEach { m ->
            Text("${if (m.enc) "🔒 " else ""}${m.fromName}: ${m.text}", color = if (m.enc) Green else orionText,
                fontSize = 14.sp, modifier = Modifier.padding(vertical = 4.dp))
        }
    }
}

private fun meshPermissions(): Array<String> =
    if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
    else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
