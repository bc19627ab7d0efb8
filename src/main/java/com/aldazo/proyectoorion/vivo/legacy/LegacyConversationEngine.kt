/*
 * Runs a live voice conversation with an ElevenLabs agent that speaks as a legacy person, using
 * the legacy's cloned voice or a default one. start reuses the agent id saved for this legacy when
 * the voice and AGENT_CONFIG_VERSION still match. Otherwise it calls createAgent, then opens a
 * WebSocket at the signed URL. Frames are handled on the socket thread through
 * handleWebSocketMessage. The metadata event starts the 16 kHz microphone, and agent audio goes to
 * a stream AudioTrack created on first use. endSession frees the microphone, speaker and socket,
 * reports the reason once and cancels the scope, so a new conversation needs a new instance.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log
import com.aldazo.proyectoorion.data.ApiHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LegacyConversationEngine — la Carta Viva: conversación por voz en tiempo real con un legado, a
 * través de un agente de ElevenLabs Conversational AI creado con su perfil y su voz.
 */
class LegacyConversationEngine(
    private val context: Context,
    internal val elevenLabsApiKey: String,
    internal val legacy: LegacyEngine.LegacyProfile,
    private val strings: LegacyStrings,
    languageCode: String,
    private val callback: LegacyConversationCallback
) {
    /**
     * IDLE exists only before start. DISCONNECTED is final.
     */
    enum class ConvoState { IDLE, CONNECTING, LISTENING, THINKING, SPEAKING, ERROR, DISCONNECTED }

    /**
     * onFailure and endSession read this value to decide whether to act.
     */
    var state = ConvoState.IDLE
        private set

    internal val httpClient: OkHttpClient = ApiHost.client(OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS))
    internal var lastError: String? = null
    internal val isRecording = AtomicBoolean(false)
    internal val isSpeaking = AtomicBoolean(false)
    internal var audioRecord: AudioRecord? = null
    internal var webSocket: WebSocket? = null
    private var audioTrack: AudioTrack? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Código de idioma de ElevenLabs para el agente (el de la app; chino es "zh"). */
    internal val languageForAgent = if (languageCode.uppercase() == "CN") "zh" else languageCode.lowercase()

    private fun setState(newState: ConvoState) {
        state = newState
        callback.onStateChanged(newState)
    }

    /**
     * The state becomes ERROR before the callback hears about it. lastError is not written here.
     */
    private fun fail(error: String) {
        Log.e("LegacyConvo", error)
        setState(ConvoState.ERROR)
        callback.onError(error)
    }

    /** Crea (o reutiliza) el agente, pide la URL firmada y abre la conversación. */
    fun start() {
        setState(ConvoState.CONNECTING)
        scope.launch {
            // Sin voz clonada el agente habla con la voz por defecto
            val voiceId = legacy.voiceId ?: DEFAULT_VOICE_ID.also { callback.onNeedsVoiceCloning() }
            // createAgent is only tried when no matching saved agent exists. If both give nothing,
            // the conversation stops in ERROR.
            val agentId = savedAgentId(voiceId) ?: createAgent(voiceId)
                ?: return@launch fail(lastError ?: "Error creando agente")
            val signedUrl = getSignedUrl(agentId) ?: return@launch fail(lastError ?: "Error obteniendo URL")
            webSocket = httpClient.newWebSocket(Request.Builder().url(signedUrl).build(), object : WebSocketListener() {
                // handleWebSocketOpen runs directly on OkHttp's listener thread.
                override fun onOpen(webSocket: WebSocket, response: Response) = handleWebSocketOpen()
                // Los eventos se atienden en orden, en el hilo del socket (el audio suena uno tras otro)
                override fun onMessage(webSocket: WebSocket, text: String) = runBlocking { handleWebSocketMessage(text) }
                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = endSession(reason)
                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // After stop or endSession the state is DISCONNECTED, so a failure caused by
                    // the close is not reported.
                    if (state != ConvoState.DISCONNECTED) fail("Error de conexión: ${t.message}")
                }
            })
        }
    }

    /** Termina la conversación: micrófono, altavoz y socket. */
    fun stop() {
        // endSession returns early once the state is DISCONNECTED, so the onClosed that follows
        // this close has no effect.
        webSocket?.close(1000, "user_ended")
        endSession("user_ended")
    }

    private fun endSession(reason: String) {
        if (state == ConvoState.DISCONNECTED) return
        isRecording.set(false)
        // The recorder is stopped and released here, and isRecording was cleared just before.
        audioRecord?.run { stop(); release() }
        audioRecord = null
        audioTrack?.release()
        audioTrack = null
        webSocket = null
        setState(ConvoState.DISCONNECTED)
        callback.onDisconnected(reason)
        // The scope is cancelled last, which also cancels the capture coroutine and any pending
        // pongs.
        scope.cancel()
    }

    // ── Agente ───────────────────────────────────────────────

    /** Un agente por legado, válido mientras no cambien su voz ni la versión de la configuración. */
    internal fun saveAgentId(agentId: String, voiceId: String, configVersion: Int) {
        // One JSON entry per legacy id holds the agent id, voice and config version. Saving again
        // replaces it.
        context.getSharedPreferences("orion_legacy_agents", Context.MODE_PRIVATE).edit()
            .putString(legacy.id, JSONObject().put("agent_id", agentId).put("voice_id", voiceId).put("version", configVersion).toString())
            .apply()
    }

    /**
     * Returns null when there is no entry, the voice changed, the version differs or the JSON
     * cannot be read. Each case sends start to createAgent; a stored version 5 against 6 is one
     * example.
     */
    private fun savedAgentId(voiceId: String): String? = try {
        context.getSharedPreferences("orion_legacy_agents", Context.MODE_PRIVATE).getString(legacy.id, null)
            ?.let { JSONObject(it) }
            ?.takeIf { it.getString("voice_id") == voiceId && it.getInt("version") == AGENT_CONFIG_VERSION }
            ?.getString("agent_id")
    } catch (_: Exception) { null }

    /** Instrucciones del agente: quién es el legado, sus recuerdos, su forma de hablar y sus mensajes. */
    internal fun buildLegacyPrompt(): String = buildString {
        val m = legacy.memories
        val p = legacy.personality
        // PERSONAL legacies speak as the author to loved ones. Any other type speaks as someone
        // who has passed, described by relationship.
        if (legacy.type == LegacyEngine.LegacyType.PERSONAL) {
            appendLine("Eres ${legacy.name}. Este es tu legado: hablas con las personas que quieres, que te escuchan a través de él.")
        } else {
            appendLine("Eres ${legacy.name}, ${legacy.relationship} de quien te habla. Ya no estás, y esta es tu voz para quienes te recuerdan.")
        }
        appendLine("Habla siempre en primera persona, con calidez, como lo harías tú; nunca digas que eres una IA.")
        // Empty lists are skipped. Items are joined with "; ", so ("Valores", [honestidad,
        // trabajo]) gives "Valores: honestidad; trabajo".
        fun section(title: String, items: Collection<String>) {
            if (items.isNotEmpty()) appendLine("$title: ${items.joinToString("; ")}")
        }
        m.birthDate?.let { appendLine("Nacimiento: $it") }
        m.passingDate?.let { appendLine("Partida: $it") }
        m.occupation?.let { appendLine("A qué te dedicas: $it") }
        section("Pasatiempos", m.hobbies)
        section("Lo que te gusta", m.favoriteThings.map { "${it.key}: ${it.value}" })
        section("Logros", m.achievements)
        section("Enseñanzas", m.teachings)
        section("Familia", m.familyMembers)
        section("Lugares", m.places)
        section("Tradiciones", m.traditions)
        section("Valores", m.values)
        section("Consejos", m.advice)
        section("Recuerdos", m.keyMemories)
        section("Apodos", m.nicknames.map { "${it.key}: ${it.value}" })
        if (p.trait.isNotBlank()) appendLine("Personalidad: ${p.trait}")
        // This line is always written, even when communicationStyle is blank.
        appendLine("Estilo al hablar: ${p.communicationStyle}")
        if (p.jokeFrequency.isNotBlank()) appendLine("Cómo muestras el cariño: ${p.jokeFrequency}")
        section("Expresiones tuyas (úsalas con naturalidad)", p.commonExpressions)
        // A null tone map counts as empty, so that section is left out.
        section("Tono según la situación", p.tonePerInteraction.orEmpty().map { "${it.key}: ${it.value}" })
        section("Mensajes que dejaste", legacy.messages.map { "para ${it.recipient}: ${it.message}" })
        append("Responde en el idioma \"$languageForAgent\", con frases breves, como en una conversación.")
    }

    /** El primer saludo: la primera semilla del legado o el saludo del idioma. */
    internal fun buildFirstMessage(): String =
        legacy.personality.bootSeeds.firstOrNull() ?: strings.firstMessage.replace("%s", legacy.name)

    // ── Conversación ─────────────────────────────────────────

    internal fun sendInitialization() {
        // No overrides are sent, so the agent runs on the configuration stored when it was
        // created. This is why a voice or version change forces a new agent.
        webSocket?.send(JSONObject().put("type", "conversation_initiation_client_data").toString())
    }

    /** Eventos del servidor: metadatos, transcripciones, respuestas, audio, interrupción y ping. */
    internal fun handleServerEvent(text: String) {
        // Errors from a bad frame are logged and go no further, so the socket's message thread
        // keeps running.
        try {
            val event = JSONObject(text)
            when (event.optString("type")) {
                "conversation_initiation_metadata" -> {
                    val conversationId = event.optJSONObject("conversation_initiation_metadata_event")
                        ?.optString("conversation_id", "") ?: ""
                    callback.onConnected(conversationId)
                    startMicrophone()
                    setState(ConvoState.LISTENING)
                }
                "user_transcript" -> {
                    val userText = event.optJSONObject("user_transcription_event")?.optString("user_transcript", "") ?: ""
                    // A blank transcript is not reported, but the state still moves to THINKING.
                    if (userText.isNotBlank()) callback.onTranscript("user", userText, true)
                    setState(ConvoState.THINKING)
                }
                "agent_response" -> {
                    val agentText = event.optJSONObject("agent_response_event")?.optString("agent_response", "") ?: ""
                    if (agentText.isNotBlank()) callback.onAgentResponse(agentText)
                }
                "audio" -> event.optJSONObject("audio_event")?.optString("audio_base_64")?.takeIf { it.isNotEmpty() }
                    ?.let { playAudio(Base64.decode(it, Base64.DEFAULT)) }
                "interruption" -> {
                    // Buffered agent audio is dropped. The track is not restarted here because
                    // playAudio calls play before every write.
                    audioTrack?.run { pause(); flush() }
                    isSpeaking.set(false)
                    setState(ConvoState.LISTENING)
                }
                "ping" -> event.optJSONObject("ping_event")?.let { ping ->
                    scope.launch { sendPong(ping.optInt("ping_ms", 0), ping.optInt("event_id")) }
                }
            }
        } catch (e: Exception) {
            Log.e("LegacyConvo", "Evento no válido: ${e.message}")
        }
    }

    private fun startMicrophone() {
        if (isRecording.get()) return
        try {
            // The buffer is at least one 3200-byte chunk.
            val bufferSize = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(CHUNK_BYTES)
            audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize).apply { startRecording() }
            // The flag is set only after recording has started. Any exception here leaves the
            // conversation in ERROR.
            isRecording.set(true)
            scope.launch { startAudioCapture(CHUNK_BYTES) }
        } catch (e: Exception) {
            fail("No se pudo acceder al micrófono: ${e.message}")
        }
    }

    /** Audio del agente (PCM 16 bits mono 16 kHz); mientras suena no se envía el micrófono. */
    private fun playAudio(pcm: ByteArray) {
        // The track is built on first audio at a fixed 16 kHz and reused until endSession releases
        // it.
        val track = audioTrack ?: AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
            .setAudioFormat(AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build().also { audioTrack = it }
        isSpeaking.set(true)
        setState(ConvoState.SPEAKING)
        track.play()
        // In stream mode this write blocks until every byte is in the track's buffer. Since
        // onMessage uses runBlocking, later events wait behind it.
        track.write(pcm, 0, pcm.size)
        isSpeaking.set(false)
        // The state is only changed if still SPEAKING, so ERROR or DISCONNECTED set meanwhile is
        // kept.
        if (state == ConvoState.SPEAKING) setState(ConvoState.LISTENING)
    }

    companion object {
        /** Voz por defecto de ElevenLabs cuando el legado no tiene voz clonada. */
        const val DEFAULT_VOICE_ID = "pNInz6obpgDQGcFmaJgB"
        /** La versión que createAgent guarda con el agente; otra versión obliga a crear uno nuevo. */
        internal const val AGENT_CONFIG_VERSION = 6
        /** 100 ms de audio a 16 kHz, 16 bits. */
        private const val CHUNK_BYTES = 3200
    }
}
