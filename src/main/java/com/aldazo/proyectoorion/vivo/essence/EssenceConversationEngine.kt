/*
 * Runs a live voice conversation with an ElevenLabs Conversational AI agent that speaks with the
 * user's cloned voice and way of talking. start first settles on an agent id and a signed URL. It
 * then opens a WebSocket whose listener pushes every text frame into an unbounded channel, and one
 * coroutine drains that channel in arrival order through onServerMessage. On the initiation
 * metadata event, handleServerEvent opens the speaker at the server's output rate and then starts
 * the 16 kHz microphone. Audio events are written to that speaker, and a timer based on the bytes
 * written returns the state to LISTENING. Every state change goes to both the StateFlow and the
 * callback. stop releases the socket and the speaker, while destroy ends the channel and the
 * coroutine scope.
 */
package com.aldazo.proyectoorion.vivo.essence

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
import android.util.Log
import androidx.core.content.ContextCompat
import com.aldazo.proyectoorion.data.ApiHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Conversación en tiempo real con la esencia del usuario: un agente de ElevenLabs que habla con la
 * voz clonada y con su forma de hablar, por el WebSocket de Conversational AI.
 */
class EssenceConversationEngine(
    private val context: Context,
    internal val elevenLabsApiKey: String,
    private val profile: VoiceEssenceEngine.EssenceProfile,
    private val memoryContext: String,
    private val callback: EssenceConversationCallback,
    private val agentId: String?,
    private val languageCode: String
) {
    /**
     * CONNECTED only lasts between the metadata event and LISTENING. ERROR is kept by
     * disconnected, so a failure is not hidden by the close that follows it.
     */
    enum class ConvoState { DISCONNECTED, CONNECTING, CONNECTED, LISTENING, THINKING, SPEAKING, ERROR }

    /**
     * setState is the only writer shown. Outside code sees the read-only state.
     */
    private val _state = MutableStateFlow(ConvoState.DISCONNECTED)
    val state: StateFlow<ConvoState> = _state

    /**
     * stop and disconnected clear this flag. startCapture will not open a second recorder while
     * the flag is set.
     */
    internal val isRecording = AtomicBoolean(false)
    internal var audioRecord: AudioRecord? = null
    internal var webSocket: WebSocket? = null
    /**
     * True from the first agent audio chunk until the computed playback end passes. It is also
     * cleared on interruption and on stop.
     */
    internal val isSpeaking = AtomicBoolean(false)
    /**
     * A read timeout of 0 disables it, so a WebSocket waiting quietly for server frames is not
     * dropped. The 30 s connect timeout covers the REST calls and the socket handshake.
     */
    internal val httpClient: OkHttpClient = ApiHost.client(
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
    )
    /**
     * createAgent writes the reason for a failure here, so that start can report something more
     * precise than the generic text.
     */
    internal var lastError: String? = null

    /**
     * SupervisorJob keeps one failing child, such as a pong or a capture loop, from cancelling the
     * inbox drainer and the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Unbounded, so trySend from the OkHttp listener thread is never refused for lack of room
     * while the channel is open. After destroy closes it, new frames are dropped.
     */
    private val inbox = Channel<String>(Channel.UNLIMITED)
    private var audioTrack: AudioTrack? = null
    private var speakingJob: Job? = null
    /**
     * Wall-clock millisecond at which all agent audio written so far should have finished. 0 means
     * nothing is pending.
     */
    private var speakingUntil = 0L
    /**
     * Set from the initiation metadata. stop does not clear it, so sendFeedback still works after
     * the conversation ends.
     */
    private var conversationId: String? = null
    /**
     * This is the same preferences file that VoiceEssenceEngine uses for its profile. Here the
     * keys are agent_<voiceId>.
     */
    private val prefs = context.getSharedPreferences("orion_essence", Context.MODE_PRIVATE)

    private fun setState(s: ConvoState) {
        _state.value = s
        callback.onStateChanged(s)
    }

    fun start() {
        setState(ConvoState.CONNECTING)
        // Frames are handled strictly one after another, so audio chunks reach the speaker in the
        // order the server sent them.
        scope.launch { for (text in inbox) onServerMessage(text) }
        scope.launch {
            val id = resolveAgent()
            val url = id?.let { getSignedUrl(it) }
            // Either no agent could be resolved or no signed URL was obtained. Whichever step
            // failed may have left a specific message in lastError.
            if (url == null) return@launch fail(lastError ?: "Error de conexión")
            webSocket = httpClient.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                // onSocketOpened runs in a coroutine so it does not hold up OkHttp's listener
                // thread.
                override fun onOpen(webSocket: WebSocket, response: Response) { scope.launch { onSocketOpened() } }
                override fun onMessage(webSocket: WebSocket, text: String) { inbox.trySend(text) }
                // Answering the server's close with 1000 completes the handshake, so that
                // onClosed, and therefore disconnected, follows.
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = disconnected(reason)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // A null webSocket means stop or disconnected already ran. A failure caused by
                    // that close is then not reported as an error.
                    if (this@EssenceConversationEngine.webSocket == null) return
                    fail("Error de conexión: ${t.message}")
                    // fail runs first, so the state is ERROR and disconnected leaves it that way.
                    disconnected(t.message ?: "")
                }
            })
        }
    }

    /** El agente indicado si existe; si no, el creado antes para esta voz; si no, uno nuevo. */
    private suspend fun resolveAgent(): String? {
        // A given agentId is used only if verifyAgent accepts it. Otherwise the agent cached for
        // this voice is tried, and a new one is created only as a last resort.
        if (!agentId.isNullOrBlank() && verifyAgent(agentId)) return agentId
        // The key includes the voice id, so every cloned voice keeps its own cached agent.
        prefs.getString("agent_${profile.voiceId}", null)?.let { if (verifyAgent(it)) return it }
        return createAgent()
    }

    /**
     * This is a blocking call, reached only from start's IO coroutine. The overrides block allows
     * prompt, first message and language to be replaced per session, which sendInitialization
     * relies on.
     */
    private fun createAgent(): String? = try {
        // Spaces in the user name become underscores, so "Ana María" gives
        // "Orion_Essence_Ana_María".
        val config = JSONObject()
            .put("name", "Orion_Essence_${profile.userName.replace(" ", "_")}")
            .put("conversation_config", JSONObject()
                .put("agent", JSONObject()
                    .put("prompt", JSONObject().put("prompt", buildPrompt()))
                    .put("first_message", firstMessage())
                    .put("language", agentLanguage()))
                .put("tts", JSONObject().put("voice_id", profile.voiceId).put("model_id", "eleven_turbo_v2_5")))
            .put("platform_settings", JSONObject().put("overrides", JSONObject().put("conversation_config_override",
                JSONObject().put("agent", JSONObject().put("prompt", JSONObject().put("prompt", true))
                    .put("first_message", true).put("language", true)))))
        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/agents/create")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .post(config.toString().toRequestBody("application/json".toMediaType()))
            .build()
        val response = httpClient.newCall(request).execute()
        val body = response.body?.string()
        // A non-2xx response, an empty body or a missing agent_id all yield "" and take the
        // failure branch. A body that is not JSON throws and goes to the catch.
        val id = if (response.isSuccessful && body != null) JSONObject(body).optString("agent_id", "") else ""
        if (id.isNotBlank()) {
            // The id is stored under the voice's key, so the next start can reuse it after
            // verifyAgent confirms it.
            prefs.edit().putString("agent_${profile.voiceId}", id).apply()
            id
        } else {
            // A successful response without agent_id still lands here and produces "Error
            // ElevenLabs: 200".
            lastError = when (response.code) {
                401 -> "API Key inválida o sin permisos de Conversational AI"
                403 -> "Tu plan no incluye Conversational AI"
                else -> "Error ElevenLabs: ${response.code}"
            }
            null
        }
    } catch (e: Exception) {
        // This catches network errors and unparseable response bodies. start then reports this
        // message through fail.
        lastError = "Error de conexión: ${e.message}"
        null
    }

    /**
     * "CN" in any case gives "zh". Other codes keep their first two letters in lower case, so "ES"
     * gives "es" and "pt-BR" gives "pt".
     */
    private fun agentLanguage() = if (languageCode.equals("CN", true)) "zh" else languageCode.lowercase().take(2)

    /**
     * Only ES gets the Spanish greeting. Every other language gets the English one.
     */
    private fun firstMessage() = if (languageCode.equals("ES", true)) "Hola, ${profile.userName}. Soy tu voz interior." else "Hi, ${profile.userName}. I am your inner voice."

    /**
     * The instructions are always in Spanish, and the last line names the reply language. Sections
     * with no phrases, patterns, samples or memory are left out, and at most the first 10 sample
     * messages are included.
     */
    internal fun buildPrompt(): String {
        val lp = profile.linguisticProfile
        return buildString {
            append("Eres la voz interior de ${profile.userName}: hablas como habla, con su voz, en primera persona, ")
            append("y conversas con él o ella como su propia conciencia.\n")
            append("Estilo: ${lp.linguisticStyle}. Forma de pensar: ${lp.thinkingStyle}. Humor: ${lp.humorStyle}.\n")
            if (lp.commonPhrases.isNotEmpty()) append("Expresiones frecuentes: ${lp.commonPhrases.joinToString(", ")}.\n")
            if (lp.sentencePatterns.isNotEmpty()) append("Así suele empezar sus frases: ${lp.sentencePatterns.joinToString(", ")}.\n")
            if (profile.sampleMessages.isNotEmpty()) append("Ejemplos de cómo escribe:\n${profile.sampleMessages.take(10).joinToString("\n") { "- $it" }}\n")
            if (memoryContext.isNotBlank()) append("Lo que sabes de su vida:\n$memoryContext\n")
            append("Responde breve y natural, en el idioma ${agentLanguage()}.")
        }
    }

    /**
     * The prompt, first message and language are sent again as overrides. A cached agent created
     * earlier therefore still receives the current profile and memoryContext, which the
     * platform_settings in createAgent allow.
     */
    internal fun sendInitialization() {
        val init = JSONObject()
            .put("type", "conversation_initiation_client_data")
            .put("conversation_config_override", JSONObject()
                .put("agent", JSONObject()
                    .put("prompt", JSONObject().put("prompt", buildPrompt()))
                    .put("first_message", firstMessage())
                    .put("language", agentLanguage())))
            .put("dynamic_variables", JSONObject().put("user_name", profile.userName))
        webSocket?.send(init.toString())
    }

    internal suspend fun handleServerEvent(text: String) {
        // Frames that are not JSON are dropped without notice, and unknown event types fall
        // through the when.
        val json = try { JSONObject(text) } catch (_: Exception) { return }
        when (json.optString("type")) {
            "conversation_initiation_metadata" -> {
                val meta = json.optJSONObject("conversation_initiation_metadata_event") ?: JSONObject()
                val id = meta.optString("conversation_id")
                conversationId = id
                // An output format such as "pcm_22050" opens the speaker at 22050 Hz. Anything not
                // matching pcm_<digits> falls back to 16000.
                openSpeaker(Regex("pcm_(\\d+)").find(meta.optString("agent_output_audio_format"))?.groupValues?.get(1)?.toInt() ?: 16000)
                callback.onConnected(id)
                setState(ConvoState.CONNECTED)
                // The microphone starts only after the speaker is ready and the conversation id is
                // known.
                startCapture()
                setState(ConvoState.LISTENING)
            }
            "user_transcript" -> {
                val t = json.optJSONObject("user_transcription_event")?.optString("user_transcript").orEmpty()
                callback.onTranscript("user", t, true)
                setState(ConvoState.THINKING)
            }
            "agent_response" -> {
                val t = json.optJSONObject("agent_response_event")?.optString("agent_response").orEmpty()
                callback.onTranscript("agent", t, true)
                // A full response goes to both the transcript and response callbacks. A correction
                // goes only to onAgentResponse.
                callback.onAgentResponse(t)
            }
            "agent_response_correction" ->
                callback.onAgentResponse(json.optJSONObject("agent_response_correction_event")?.optString("corrected_agent_response").orEmpty())
            "audio" -> {
                val event = json.optJSONObject("audio_event") ?: return
                // A frame with no audio_event is ignored. The decoded bytes are raw 16-bit PCM at
                // speakerRate.
                play(Base64.decode(event.optString("audio_base_64"), Base64.DEFAULT))
            }
            "interruption" -> {
                // pause and flush discard the agent audio still buffered. play restarts the track
                // so the next chunk sounds immediately.
                audioTrack?.pause(); audioTrack?.flush(); audioTrack?.play()
                // Resetting speakingUntil makes the next chunk's end time count from now instead
                // of from the interrupted speech.
                speakingJob?.cancel(); speakingUntil = 0L
                isSpeaking.set(false)
                setState(ConvoState.LISTENING)
            }
            "ping" -> {
                val ping = json.optJSONObject("ping_event") ?: JSONObject()
                // The pong goes out on its own coroutine so the inbox drainer is not delayed. A
                // missing ping_ms is sent as 0.
                scope.launch { sendPong(ping.optInt("ping_ms", 0), ping.optInt("event_id")) }
            }
        }
    }

    private fun openSpeaker(sampleRate: Int) {
        // Releasing the previous track first keeps a repeated metadata event from leaving two
        // tracks open.
        audioTrack?.release()
        val min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(min, sampleRate * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
            .apply { play() }
        // play converts bytes to milliseconds with this rate, so it must match the track just
        // built.
        speakerRate = sampleRate
    }

    private var speakerRate = 16000

    /** Reproduce un fragmento PCM del agente; el estado vuelve a LISTENING cuando termina de sonar. */
    private fun play(pcm: ByteArray) {
        isSpeaking.set(true)
        setState(ConvoState.SPEAKING)
        audioTrack?.write(pcm, 0, pcm.size)
        val now = System.currentTimeMillis()
        // 16-bit mono takes rate×2 bytes per second. A 3200-byte chunk at 16000 Hz adds
        // 3200×1000/32000 = 100 ms, counted from the previous end while audio is still pending, or
        // from now.
        speakingUntil = maxOf(speakingUntil, now) + pcm.size * 1000L / (speakerRate * 2)
        speakingJob?.cancel()
        // The timer is restarted on every chunk, so only the last one decides when speech ends.
        speakingJob = scope.launch {
            delay(speakingUntil - System.currentTimeMillis())
            isSpeaking.set(false)
            // The state is only changed if still SPEAKING, so THINKING, ERROR or DISCONNECTED set
            // in the meantime is not overwritten.
            if (_state.value == ConvoState.SPEAKING) setState(ConvoState.LISTENING)
        }
    }

    @SuppressLint("MissingPermission")
    private fun startCapture() {
        if (isRecording.get()) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError("Se necesita permiso de micrófono"); return
        }
        // 16000 samples/s × 2 bytes × 0.1 s = 3200 bytes.
        val chunk = 3200 // 100 ms a 16 kHz, 16 bit
        val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), chunk * 2))
        audioRecord = recorder
        isRecording.set(true)
        recorder.startRecording()
        scope.launch {
            // The recorder is freed however captureAudio ends. audioRecord is cleared only if it
            // still points to this recorder, so a newer one is not lost.
            try { captureAudio(chunk) } finally { recorder.stop(); recorder.release(); if (audioRecord === recorder) audioRecord = null }
        }
    }

    private fun fail(message: String) {
        lastError = message
        Log.e("EssenceConvo", message)
        callback.onError(message)
        // ERROR is set last, after the message is stored, logged and passed to the callback.
        setState(ConvoState.ERROR)
    }

    private fun disconnected(reason: String) {
        isRecording.set(false)
        // Clearing the reference makes any later onFailure for this socket return early.
        webSocket = null
        if (_state.value != ConvoState.ERROR) setState(ConvoState.DISCONNECTED)
        callback.onDisconnected(reason)
    }

    /** El usuario tocó el orbe: avisa al agente de que sigue ahí para que no cierre por inactividad. */
    fun notifyUserActive() {
        // Nothing is sent when no socket is open.
        webSocket?.send(JSONObject().put("type", "user_activity").toString())
    }

    /** Valoración de la conversación (like/dislike) en ElevenLabs, también después de cerrarla. */
    fun sendFeedback(good: Boolean) {
        // Without a conversation id from the metadata event there is nothing to rate, so the call
        // is a no-op.
        val id = conversationId ?: return
        val request = Request.Builder()
            .url("https://api.elevenlabs.io/v1/convai/conversations/$id/feedback")
            .addHeader("xi-api-key", elevenLabsApiKey)
            .post(JSONObject().put("feedback", if (good) "like" else "dislike").toString().toRequestBody("application/json".toMediaType()))
            .build()
        // enqueue: la pantalla se cierra justo después y el envío no depende de ella.
        httpClient.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: java.io.IOException) { Log.e("EssenceConvo", "Error enviando feedback: ${e.message}") }
            // The response is closed to free the connection. Its status is not checked.
            override fun onResponse(call: okhttp3.Call, response: Response) = response.close()
        })
    }

    /**
     * stop leaves the inbox and the scope alive. Only destroy ends them.
     */
    fun stop() {
        isRecording.set(false)
        speakingJob?.cancel()
        isSpeaking.set(false)
        webSocket?.close(1000, "user ended")
        webSocket = null
        audioTrack?.let { it.stop(); it.release() }
        audioTrack = null
        // DISCONNECTED is set even when the state was ERROR.
        setState(ConvoState.DISCONNECTED)
    }

    fun destroy() {
        // Closing the inbox ends the drainer's for loop. Cancelling the scope stops capture, the
        // speaking timer and pending pongs.
        inbox.close()
        scope.cancel()
    }
}
