package com.aldazo.proyectoorion.emergency

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 🚨 EmergencyService — Servicio en primer plano para MeshEmergency.
 *
 * FUNCIONES:
 * 1. Mantiene la malla activa aunque el usuario cierre la app
 * 2. Wake lock para mantener la CPU activa
 * 3. Auto-restart si el sistema mata el proceso
 * 4. Persiste el estado de activación
 */
class EmergencyService : Service() {

    companion object {
        private const val TAG = "EmergencyService"
        private const val NOTIFICATION_ID = 9999
        private const val CHANNEL_ID = "orion_emergency_service"
        private const val PREFS_NAME = "orion_emergency_prefs"
        private const val KEY_IS_ACTIVE = "emergency_active"

        const val ACTION_START = "com.aldazo.emergency.START"
        const val ACTION_STOP = "com.aldazo.emergency.STOP"

        private const val WAKELOCK_TAG = "Orion:EmergencyMesh"

        /**
         * Lives in the companion object so UI code can observe it without binding; it outlives
         * service instances within the process.
         */
        private val _serviceState = MutableStateFlow<ServiceState>(ServiceState.Stopped)
        val serviceState: StateFlow<ServiceState> = _serviceState.asStateFlow()

        /**
         * Inicia el servicio de emergencia.
         */
        fun start(context: Context) {
            Log.d(TAG, "🚀 Iniciando EmergencyService...")
            val intent = Intent(context, EmergencyService::class.java).apply {
                action = ACTION_START
            }
            // startForegroundService obliges the service to call startForeground within a few
            // seconds; startEmergencyMode does so before any other work, so the notification must
            // keep coming first there.
            context.startForegroundService(intent)
        }

        /**
         * Detiene el servicio.
         */
        fun stop(context: Context) {
            Log.d(TAG, "⏹️ Deteniendo EmergencyService...")
            val intent = Intent(context, EmergencyService::class.java).apply {
                action = ACTION_STOP
            }
            context.startService(intent)
        }

        /**
         * Verifica si debería estar activo (para auto-restart).
         */
        fun shouldBeActive(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_IS_ACTIVE, false)
        }

        /**
         * Guarda el estado de activación.
         */
        fun setActiveState(context: Context, active: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply writes asynchronously; a read in the same process sees the new value
            // immediately.
            prefs.edit().putBoolean(KEY_IS_ACTIVE, active).apply()
            Log.d(TAG, "💾 Estado guardado: active=$active")
        }

        /**
         * Verifica si el servicio está corriendo.
         */
        val isRunning: Boolean
            get() = _serviceState.value is ServiceState.Running
    }

    // Binder para comunicación local
    inner class LocalBinder : Binder() {
        fun getService(): EmergencyService = this@EmergencyService
        /**
         * Returns null until startEmergencyMode has run in this instance.
         */
        fun getMesh(): MeshEmergency? = mesh
    }

    private val binder = LocalBinder()

    // Dependencias
    private var mesh: MeshEmergency? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * SupervisorJob keeps a failure in one child from cancelling the scope and any other children.
     */
    private var serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var notificationUpdateJob: Job? = null

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "📱 Service onCreate")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "📱 onStartCommand: action=${intent?.action}")

        when (intent?.action) {
            ACTION_STOP -> {
                stopEmergencyMode()
                // Not sticky so that an explicit stop is not undone by the system recreating the
                // service.
                return START_NOT_STICKY
            }
            ACTION_START -> {
                startEmergencyMode()
                return START_STICKY // 🔥 CRÍTICO: Reiniciar si el sistema lo mata
            }
        }

        // Si no hay acción específica, verificar si debería estar activo
        if (shouldBeActive(this)) {
            Log.d(TAG, "🔄 Auto-restart detectado, reactivando...")
            startEmergencyMode()
        }

        // Also returned when nothing is started, so the system may recreate an idle service after
        // a kill; only the persisted flag then decides whether it does work.
        return START_STICKY // 🔥 Siempre sticky
    }

    /**
     * Inicia el modo emergencia con todas las protecciones.
     */
    private fun startEmergencyMode() {
        // Guard keeps repeated ACTION_START or sticky restarts from acquiring a second wake lock
        // or relaunching the update loop; the state is shared through the companion object, so it
        // survives across service instances in the same process.
        if (_serviceState.value is ServiceState.Running) {
            Log.d(TAG, "⚠️ Ya está corriendo")
            return
        }

        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "🚀 INICIANDO MODO EMERGENCIA PERSISTENTE")
        Log.d(TAG, "════════════════════════════════════════")

        // 1. Mostrar notificación PRIMERO (requerido por Android)
        val notification = createNotification("Iniciando...", 0)
        startForeground(NOTIFICATION_ID, notification)

        // 2. Adquirir WakeLock (mantiene CPU despierto)
        acquireWakeLock()

        // 3. Inicializar y activar malla
        mesh = MeshEmergency.getInstance(applicationContext)
        mesh?.activate()

        // 4. Guardar estado
        setActiveState(this, true)

        // 5. Actualizar estado
        _serviceState.value = ServiceState.Running(peers = 0, status = "Buscando...")

        // 6. Iniciar actualizaciones de notificación
        startNotificationUpdates()

        Log.d(TAG, "✅ Modo emergencia ACTIVO y PERSISTENTE")
    }

    /**
     * Detiene el modo emergencia.
     */
    private fun stopEmergencyMode() {
        Log.d(TAG, "════════════════════════════════════════")
        Log.d(TAG, "⏹️ DETENIENDO MODO EMERGENCIA")
        Log.d(TAG, "════════════════════════════════════════")

        // 1. Cancelar actualizaciones
        notificationUpdateJob?.cancel()

        // 2. Desactivar malla
        mesh?.deactivate()

        // 3. Liberar WakeLock
        releaseWakeLock()

        // 4. Guardar estado
        setActiveState(this, false)

        // 5. Actualizar estado
        _serviceState.value = ServiceState.Stopped

        // 6. Detener servicio
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf only ends the service if no client is still bound; a bound component keeps it
        // alive with the state already Stopped.
        stopSelf()

        Log.d(TAG, "✅ Modo emergencia DETENIDO")
    }

    /**
     * Actualiza periódicamente la notificación con el estado de la malla.
     */
    private fun startNotificationUpdates() {
        // Cancels any earlier loop so only one coroutine ever posts to NOTIFICATION_ID.
        notificationUpdateJob?.cancel()
        notificationUpdateJob = serviceScope.launch {
            while (isActive) {
                // While mesh is null the loop only sleeps, leaving state and notification
                // untouched.
                mesh?.let { m ->
                    val peers = m.peerCount.value
                    val status = m.status.value

                    // Reposting every 2000 ms with the same id replaces the ongoing notification
                    // rather than stacking new ones; the state flow is refreshed at the same rate.
                    _serviceState.value = ServiceState.Running(peers, status)

                    val notification = createNotification(status, peers)
                    val nm = getSystemService(NotificationManager::class.java)
                    nm?.notify(NOTIFICATION_ID, notification)
                }
                delay(2000)
            }
        }
    }

    /**
     * Crea el canal de notificación.
     */
    private fun createNotificationChannel() {
        // Creating a channel that already exists is a no-op for its importance and sound, so
        // changes here do not reach devices where it was created earlier.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Modo Emergencia Activo",
            NotificationManager.IMPORTANCE_LOW // Baja importancia = sin sonido
        ).apply {
            description = "Mantiene la malla de emergencia activa en segundo plano"
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }

        val nm = getSystemService(NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
    }

    /**
     * Crea la notificación.
     */
    private fun createNotification(status: String, peers: Int): Notification {
        // Intent para abrir la app
        val openIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            putExtra("open_emergency", true)
        }
        // Request code 0 here and 1 for the stop intent keep the two PendingIntents distinct;
        // FLAG_UPDATE_CURRENT refreshes extras on the existing one each rebuild.
        val openPendingIntent = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Intent para detener
        val stopIntent = Intent(this, EmergencyService::class.java).apply {
            action = ACTION_STOP
        }
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Determinar icono y texto según estado
        val (title, text, iconRes) = when {
            // Example: peers = 1 gives "Conectado a 1 dispositivo", peers = 3 gives "Conectado a 3
            // dispositivos"; zero or negative falls to the searching text with the mesh status.
            peers > 0 -> Triple(
                "🟢 Malla Activa",
                "Conectado a $peers dispositivo${if (peers > 1) "s" else ""}",
                android.R.drawable.presence_online
            )
            else -> Triple(
                "🟠 Buscando dispositivos",
                status,
                android.R.drawable.presence_away
            )
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setOngoing(true)           // 🔥 No se puede descartar
            .setSilent(true)            // 🔥 Sin sonido
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(openPendingIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Desactivar",
                stopPendingIntent
            )
            .setShowWhen(false)         // Sin timestamp
            .build()
    }

    /**
     * Adquiere WakeLock para mantener CPU activo.
     */
    private fun acquireWakeLock() {
        // Only one lock is created per service instance; a second call while the lock exists does
        // nothing.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKELOCK_TAG
            ).apply {
                // Not reference counted, so a single release frees it regardless of how often
                // acquire ran.
                setReferenceCounted(false)
                // Timeout de seguridad de 24 horas
                acquire(24 * 60 * 60 * 1000L)
            }
            Log.d(TAG, "🔋 WakeLock adquirido")
        }
    }

    /**
     * Libera el WakeLock.
     */
    private fun releaseWakeLock() {
        // isHeld is false after the 24 h timeout expired, and release on a non-held lock would
        // throw.
        wakeLock?.let {
            if (it.isHeld) {
                it.release()
                Log.d(TAG, "🔋 WakeLock liberado")
            }
        }
        // Cleared so a later start builds and acquires a fresh lock.
        wakeLock = null
    }

    override fun onDestroy() {
        Log.d(TAG, "💀 Service onDestroy")

        // Solo se registra; no se programa ningún reinicio aquí
        if (shouldBeActive(this)) {
            Log.d(TAG, "⚠️ Destruido pero debería estar activo, programando reinicio...")
            // El sistema se encargará de reiniciar gracias a START_STICKY
        }

        notificationUpdateJob?.cancel()
        // Cancelling the scope makes it unusable; the service instance is not reused after
        // onDestroy, and a recreated service gets a new scope.
        serviceScope.cancel()
        releaseWakeLock()
        // The mesh and the shared state go with the service; a later start (or the sticky restart,
        // through the persisted flag) brings both back in the foreground.
        mesh?.deactivate()
        _serviceState.value = ServiceState.Stopped

        super.onDestroy()
    }

    /**
     * Se llama cuando la app es cerrada por el usuario.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "📱 App cerrada por usuario (onTaskRemoved)")

        // NO detener si debería estar activo
        if (shouldBeActive(this)) {
            Log.d(TAG, "✅ Servicio continúa en segundo plano")
            // No hacer nada, el servicio sigue corriendo
        }

        super.onTaskRemoved(rootIntent)
    }
}
