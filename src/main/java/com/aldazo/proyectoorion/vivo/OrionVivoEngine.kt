/*
 * Runs a live voice conversation with the OpenAI realtime WebSocket. The flow is start, then wake,
 * then connect. When the server reports session.created, the speaker and microphone are opened.
 * After that, incoming server events drive the state flow, the transcript and audio playback. The
 * webSocket field marks the current connection. dropped and the microphone loop both compare
 * against it, so callbacks and loops from an older socket stop on their own. The awake flag
 * records whether the user wants to stay connected, and isSpeaking stops the microphone from being
 * sent while reply audio is still queued.
 */
package com.aldazo.proyectoorion.vivo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import androidx.core.content.ContextCompat
import com.aldazo.proyectoorion.data.ApiHost
import com.aldazo.proyectoorion.data.DataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Modo Vivo: asistente de voz sobre el WebSocket realtime de OpenAI. Carga la memoria del usuario,
 * envía el micrófono (PCM 16 bit 24 kHz), reproduce la voz que vuelve y reconecta si se cae.
 */
class OrionVivoEngine(
    private val context: Context,
    private val apiKey: String,
    private val callback: OrionVivoCallback,
    private val strings: VivoStrings,
    private val languageCode: String,
    var highQuality: Boolean = true
) {
    /**
     * SLEEPING is only entered through sleep or through dropped when awake is false; the other
     * states follow the server events in handleServerEvent.
     */
    enum class VivoState { SLEEPING, OBSERVING, LISTENING, THINKING, SPEAKING }

    private val _state = MutableStateFlow(VivoState.SLEEPING)
    val state: StateFlow<VivoState> = _state
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected
    private val _reconnecting = MutableStateFlow(false)
    val reconnecting: StateFlow<Boolean> = _reconnecting
    /** Transcripción: (true = tú, texto). */
    private val _transcript = MutableStateFlow<List<Pair<Boolean, String>>>(emptyList())
    /**
     * addLine caps this list at the 20 most recent lines; true marks a line spoken by the user.
     */
    val transcript: StateFlow<List<Pair<Boolean, String>>> = _transcript

    /**
     * Replaced in start and read by sessionUpdate on every connect, so facts loaded later only
     * reach the model after a reconnect.
     */
    var memory = UserMemory()
        private set

    /**
     * OkHttp treats a read timeout of 0 as no timeout, so long silent stretches on the socket do
     * not end the connection.
     */
    private val httpClient: OkHttpClient = ApiHost.client(OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS))
    /**
     * SupervisorJob keeps a failing microphone loop, reconnect or speaking timer from cancelling
     * the other children; the IO dispatcher suits the blocking AudioRecord.read loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Null means there is no connection; dropped and connect also use it as the identity of the
     * live socket.
     */
    private var webSocket: WebSocket? = null
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    /**
     * Records the user's intent to stay connected, even while the socket is down between reconnect
     * attempts.
     */
    private val awake = AtomicBoolean(false)
    private val isSpeaking = AtomicBoolean(false)
    private var speakingJob: Job? = null
    /**
     * Wall-clock millisecond time at which the queued reply audio should finish playing.
     */
    private var speakingUntil = 0L
    /**
     * Backoff for reconnects: it doubles after each wait up to 15 s and is reset to 1 s on
     * session.created.
     */
    private var reconnectDelayMs = 1000L
    /**
     * Collects response transcript deltas until the matching done event.
     */
    private val orionText = StringBuilder()

    private fun setState(s: VivoState) {
        // Skipping repeated values means the callback fires only on real transitions.
        if (_state.value == s) return
        _state.value = s
        callback.onStateChanged(s)
    }

    /** Carga la memoria (nombre y datos) y despierta al asistente. */
    fun start() {
        // Memory is loaded before wake, so the first sessionUpdate already includes the facts.
        memory = userMemoryOf(DataManager(context).cargarMemoria(), languageCode)
        callback.onMemoryLoaded(memory)
        wake()
    }

    /** Tocar para despertar: conecta y empieza a escuchar. */
    fun wake() {
        // The permission is checked before awake is set, so a refused permission leaves the engine
        // asleep and able to wake later.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(strings.needsMicrophone); return
        }
        // getAndSet returns the previous value, so a second tap while already awake or
        // reconnecting does not open a second socket.
        if (awake.getAndSet(true)) return
        connect()
    }

    /** Mantener pulsado para dormir: corta micrófono y conexión. */
    fun sleep() {
        // awake is cleared first, so any pending reconnect coroutine sees false and does not
        // connect.
        awake.set(false)
        disconnect()
        setState(VivoState.SLEEPING)
    }

    private fun connect() {
        // highQuality is read at each connect, so a change takes effect on the next connection.
        val model = if (highQuality) "gpt-4o-realtime-preview" else "gpt-4o-mini-realtime-preview"
        val request = Request.Builder()
            .url("wss://api.openai.com/v1/realtime?model=$model")
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("OpenAI-Beta", "realtime=v1")
            .build()
        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Only configuration is sent here; the microphone and speaker wait for
                // session.created in handleServerEvent.
                webSocket.send(sessionUpdate().toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) = handleServerEvent(text)
            // Answers the server's close with normal close code 1000.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(webSocket)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A 401 clears awake, so dropped reports the key error and does not keep retrying.
                if (response?.code == 401) { awake.set(false); callback.onError(strings.needOpenAIKey) }
                dropped(webSocket)
            }
        })
    }

    /** La conexión se cayó sin que el usuario durmiera al asistente: reintenta con espera creciente. */
    private fun dropped(socket: WebSocket) {
        // This ignores callbacks from a socket that is no longer current. For example, disconnect
        // nulls webSocket before closing, so that socket's own onClosed returns here.
        if (webSocket !== socket) return
        disconnect()
        if (!awake.get()) { setState(VivoState.SLEEPING); return }
        _reconnecting.value = true
        callback.onError(strings.connectionLost)
        scope.launch {
            // The wait uses the current delay and then doubles it, giving 1 s, 2 s, 4 s, 8 s, 15
            // s, 15 s… (16 s is capped to 15 s).
            delay(reconnectDelayMs)
            reconnectDelayMs = (reconnectDelayMs * 2).coerceAtMost(15_000)
            // Reconnects only if the user is still awake and no other connection was opened during
            // the wait.
            if (awake.get() && webSocket == null) connect()
        }
    }

    private fun disconnect() {
        _connected.value = false
        // Clearing the reference ends the microphone loop, which then stops and releases the
        // recorder itself.
        audioRecord = null
        // The field is cleared before close, so the resulting onClosed fails the identity check in
        // dropped.
        webSocket?.let { ws -> webSocket = null; ws.close(1000, null) }
        // stopSpeaking may pause and flush the track, so it runs before the track is released.
        stopSpeaking()
        audioTrack?.release(); audioTrack = null
    }

    /**
     * Rebuilt on every connect from the current memory; the facts block is left out when there are
     * no facts.
     */
    internal fun sessionUpdate(): JSONObject {
        val instructions = buildString {
            append("Eres Orion, el asistente de voz personal del usuario. Habla de forma breve y natural, en el idioma '${memory.language}'.")
            if (memory.facts.isNotEmpty()) append("\nLo que sabes del usuario:\n${memory.facts.joinToString("\n") { "- $it" }}")
        }
        // pcm16 in both directions matches the 16-bit mono PCM used by the recorder and the
        // AudioTrack. server_vad has the server send the speech_started and speech_stopped events
        // handled below.
        return JSONObject().put("type", "session.update").put("session", JSONObject()
            .put("modalities", JSONArray(listOf("audio", "text")))
            .put("instructions", instructions)
            .put("voice", "alloy")
            .put("input_audio_format", "pcm16")
            .put("output_audio_format", "pcm16")
            .put("input_audio_transcription", JSONObject().put("model", "whisper-1"))
            .put("turn_detection", JSONObject().put("type", "server_vad")))
    }

    internal fun handleServerEvent(text: String) {
        // Text that is not JSON is dropped, and event types not listed are ignored.
        val event = try { JSONObject(text) } catch (_: Exception) { return }
        when (event.optString("type")) {
            "session.created" -> {
                _connected.value = true
                _reconnecting.value = false
                // A successful session resets the backoff, so the next drop waits 1 s again.
                reconnectDelayMs = 1000L
                // Speaker and microphone are opened only after the session exists; both calls
                // return early if already open.
                openSpeaker()
                startMicrophone()
                setState(VivoState.OBSERVING)
            }
            "input_audio_buffer.speech_started" -> { stopSpeaking(); setState(VivoState.LISTENING) }
            "input_audio_buffer.speech_stopped" -> setState(VivoState.THINKING)
            "conversation.item.input_audio_transcription.completed" ->
                addLine(true, event.optString("transcript"))
            "response.audio.delta" -> play(Base64.decode(event.optString("delta"), Base64.DEFAULT))
            "response.audio_transcript.delta" -> orionText.append(event.optString("delta"))
            "response.audio_transcript.done" -> {
                // The server's full transcript is preferred; the accumulated deltas are used only
                // if that field is missing. The buffer is cleared either way.
                addLine(false, event.optString("transcript", orionText.toString()))
                orionText.setLength(0)
            }
            "response.done" -> if (!isSpeaking.get()) setState(VivoState.OBSERVING)
            "error" -> callback.onError(event.optJSONObject("error")?.optString("message") ?: text)
        }
    }

    private fun addLine(isUser: Boolean, line: String) {
        // Blank lines are dropped and kept lines are trimmed. A new list is assigned so the
        // StateFlow emits, keeping only the last 20 entries.
        if (line.isNotBlank()) _transcript.value = (_transcript.value + (isUser to line.trim())).takeLast(20)
    }

    private fun openSpeaker() {
        // disconnect releases the track, so each new session builds a fresh one.
        if (audioTrack != null) return
        val min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min, RATE * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { play() }
    }

    /** Reproduce un trozo de la respuesta; el estado vuelve a OBSERVING cuando termina de sonar. */
    private fun play(pcm: ByteArray) {
        // isSpeaking is set before writing, so the microphone loop stops sending while this chunk
        // is queued.
        isSpeaking.set(true)
        setState(VivoState.SPEAKING)
        audioTrack?.write(pcm, 0, pcm.size)
        // Each chunk extends the end time from the later of now and the previous end. For example,
        // 4800 bytes add 4800 * 1000 / 48000 = 100 ms.
        speakingUntil = maxOf(speakingUntil, System.currentTimeMillis()) + pcm.size * 1000L / (RATE * 2)
        // Only the newest timer survives, so the state returns to OBSERVING once, after the last
        // chunk.
        speakingJob?.cancel()
        speakingJob = scope.launch {
            // A negative or zero delay returns immediately.
            delay(speakingUntil - System.currentTimeMillis())
            isSpeaking.set(false)
            // The state is left alone if it has already moved on, for example to LISTENING after
            // the user interrupted.
            if (_state.value == VivoState.SPEAKING) setState(VivoState.OBSERVING)
        }
    }

    /** Interrumpe la voz de Orion (el usuario empezó a hablar o se cortó la conexión). */
    private fun stopSpeaking() {
        speakingJob?.cancel()
        speakingUntil = 0L
        // pause and flush discard the queued audio, and play re-arms the track so later chunks
        // still sound. This runs only if audio was playing.
        if (isSpeaking.getAndSet(false)) audioTrack?.let { it.pause(); it.flush(); it.play() }
    }

    /**
     * The RECORD_AUDIO permission is checked in wake before any connection is made.
     */
    @SuppressLint("MissingPermission")
    private fun startMicrophone() {
        if (audioRecord != null) return
        // 24000 / 10 * 2 = 4800 bytes, which is 100 ms of 16-bit mono audio at 24 kHz.
        val chunk = RATE / 10 * 2 // 100 ms
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), chunk * 2))
        // A recorder that failed to initialise is released and reported, and no loop is started.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) { recorder.release(); callback.onError(strings.needsMicrophone); return }
        audioRecord = recorder
        recorder.startRecording()
        scope.launch {
            val buffer = ByteArray(chunk)
            // Loops until disconnect clears audioRecord or a newer recorder replaces it.
            while (audioRecord === recorder) {
                val n = recorder.read(buffer, 0, buffer.size)
                // Mientras Orion habla no se envía el micrófono, para que no se escuche a sí mismo.
                if (n > 0 && !isSpeaking.get()) webSocket?.send(JSONObject()
                    .put("type", "input_audio_buffer.append")
                    .put("audio", Base64.encodeToString(buffer.copyOf(n), Base64.NO_WRAP)).toString())
            }
            // The recorder is stopped and released by the loop that read from it, after its last
            // read.
            recorder.stop(); recorder.release()
        }
    }

    fun destroy() {
        // sleep runs before the scope is cancelled so the socket and audio are closed; the engine
        // is not reusable afterwards.
        sleep()
        scope.cancel()
    }

    companion object {
        /**
         * Sample rate in Hz for both capture and playback.
         */
        private const val RATE = 24000

        /** La memoria del usuario de la app ({"memorias": [...]}) como UserMemory. */
        fun userMemoryOf(memoryJson: String?, languageCode: String): UserMemory {
            // A null or unparseable string becomes an empty object. A missing "memorias" array
            // gives no facts, and the language code is lowercased.
            val json = try { JSONObject(memoryJson ?: "{}") } catch (_: Exception) { JSONObject() }
            val memorias = json.optJSONArray("memorias") ?: JSONArray()
            return UserMemory(facts = (0 until memorias.length()).map { memorias.getString(it) }, language = languageCode.lowercase())
        }
    }
}
