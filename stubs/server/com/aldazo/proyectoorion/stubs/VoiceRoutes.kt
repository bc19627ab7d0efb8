/*
 * Answers the voice-service requests that StubServer dispatches to it. The ElevenLabs route checks
 * xi-api-key, except on the conversation paths, then branches on path and method. Created agents
 * are kept in the shared agents map under a hash of their config, so getting an agent, a signed
 * URL or a conversation socket needs an earlier create. A conversation id joins conversations only
 * once its socket gets conversation_initiation_client_data, and feedback requires that id. Both
 * WebSocket sessions pass decoded microphone PCM to Vad, which reports each utterance's length and
 * zero-crossing pitch after 300 ms of low energy, and speech then voices the reply.
 */
package com.aldazo.proyectoorion.stubs

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stand-in for the voice services: the OpenAI realtime WebSocket (`/v1/realtime`) and ElevenLabs
 * (`/v1/voices/add`, `/v1/text-to-speech/{voice}`, `/v1/convai/agents/create`,
 * `/v1/convai/agents/{id}`, `/v1/convai/conversation/get-signed-url`, the conversation WebSocket
 * `/v1/convai/conversation` and `/v1/convai/conversations/{id}/feedback`). Nothing is canned: ids
 * are hashes of the request, the "transcript" of what the microphone sent is its length and pitch,
 * the reply echoes it and the audio sent back is tones derived from the reply's characters.
 */
object VoiceRoutes {
    private val agents = ConcurrentHashMap<String, JSONObject>()
    private val conversations = ConcurrentHashMap.newKeySet<String>()

    fun id(prefix: String, vararg parts: Any): String =
        prefix + MessageDigest.getInstance("SHA-256").digest(parts.joinToString("|").toByteArray())
            .joinToString("") { "%02x".format(it) }.take(16)

    /** PCM 16 bit mono: 20 ms of tone per character, its pitch taken from the character. */
    fun speech(text: String, rate: Int): ByteArray {
        val perChar = rate / 50
        val out = ByteArray(text.length * perChar * 2)
        text.forEachIndexed { c, ch ->
            val hz = 150.0 + (ch.code % 40) * 10
            for (i in 0 until perChar) {
                val v = (8000 * sin(2 * PI * hz * i / rate)).toInt()
                val at = (c * perChar + i) * 2
                out[at] = v.toByte(); out[at + 1] = (v shr 8).toByte()
            }
        }
        return out
    }

    private fun json(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun detail(code: Int, status: String, message: String) =
        json(code, JSONObject().put("detail", JSONObject().put("status", status).put("message", message)))

    val elevenLabs = StubServer.Route { r ->
        val url = r.requestUrl ?: return@Route null
        val path = url.encodedPath
        if (!path.startsWith("/v1/voices/add") && !path.startsWith("/v1/text-to-speech/") && !path.startsWith("/v1/convai/")) return@Route null
        if (r.getHeader("xi-api-key").isNullOrBlank() && !path.startsWith("/v1/convai/conversation"))
            return@Route detail(401, "invalid_api_key", "Invalid API key")
        val body = r.body.readByteArray()
        when {
            path == "/v1/voices/add" && r.method == "POST" -> {
                val form = String(body, Charsets.ISO_8859_1)
                val name = Regex("name=\"name\"\\r\\n(?:[^\\r\\n]+\\r\\n)*\\r\\n([^\\r\\n]*)").find(form)?.groupValues?.get(1)
                if (name.isNullOrBlank() || !form.contains("name=\"files\""))
                    detail(422, "invalid_request", "name and files are required")
                else json(200, JSONObject().put("voice_id", id("", body.size, body.contentHashCode(), name)).put("requires_verification", false))
            }
            path.startsWith("/v1/text-to-speech/") && r.method == "POST" -> {
                val text = JSONObject(String(body)).optString("text")
                if (text.isBlank()) detail(422, "invalid_request", "text is required")
                else MockResponse().setHeader("Content-Type", "audio/mpeg").setBody(okio.Buffer().write(speech(text, 22050)))
            }
            path == "/v1/convai/agents/create" && r.method == "POST" -> {
                val config = JSONObject(String(body))
                if (config.optJSONObject("conversation_config") == null) detail(422, "invalid_request", "conversation_config is required")
                else {
                    val agentId = id("agent_", config)
                    agents[agentId] = config
                    json(200, JSONObject().put("agent_id", agentId))
                }
            }
            path.startsWith("/v1/convai/agents/") && r.method == "GET" -> {
                val agentId = path.removePrefix("/v1/convai/agents/")
                agents[agentId]?.let { json(200, JSONObject(it.toString()).put("agent_id", agentId)) }
                    ?: detail(404, "agent_not_found", "Agent $agentId not found")
            }
            path == "/v1/convai/conversation/get-signed-url" -> {
                val agentId = url.queryParameter("agent_id").orEmpty()
                if (!agents.containsKey(agentId)) detail(404, "agent_not_found", "Agent $agentId not found")
                else json(200, JSONObject().put("signed_url",
                    "wss://api.elevenlabs.io/v1/convai/conversation?agent_id=$agentId&conversation_signature=${id("sig_", agentId, r.getHeader("xi-api-key")!!)}"))
            }
            path == "/v1/convai/conversation" -> {
                val agentId = url.queryParameter("agent_id").orEmpty()
                val signature = url.queryParameter("conversation_signature")
                val agent = agents[agentId]
                if (agent == null || signature.isNullOrBlank()) detail(403, "invalid_signature", "Invalid conversation signature")
                else MockResponse().withWebSocketUpgrade(ElevenLabsConversation(agentId, agent))
            }
            path.matches(Regex("/v1/convai/conversations/[^/]+/feedback")) && r.method == "POST" -> {
                val id = path.split("/")[4]
                val feedback = JSONObject(String(body)).optString("feedback")
                if (id !in conversations) detail(404, "conversation_not_found", "Conversation $id not found")
                else if (feedback !in setOf("like", "dislike")) detail(422, "invalid_request", "feedback must be like or dislike")
                else json(200, JSONObject())
            }
            else -> null
        }
    }

    val openAiRealtime = StubServer.Route { r ->
        if (r.requestUrl?.encodedPath != "/v1/realtime") return@Route null
        val auth = r.getHeader("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length <= 7)
            json(401, JSONObject().put("error", JSONObject().put("message", "Missing bearer authentication").put("type", "invalid_request_error")))
        else MockResponse().withWebSocketUpgrade(OpenAiRealtimeSession(r.requestUrl!!.queryParameter("model").orEmpty(), auth))
    }

    /** Voice activity over PCM 16 bit chunks: calls [onUtterance] with a description of each utterance. */
    class Vad(private val rate: Int, private val onStart: () -> Unit, private val onUtterance: (String) -> Unit) {
        private var voiced = 0
        private var crossings = 0
        private var silentMs = 0
        fun feed(pcm: ByteArray) {
            val n = pcm.size / 2
            if (n == 0) return
            var energy = 0.0
            var prev = 0
            var zc = 0
            for (i in 0 until n) {
                val s = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
                energy += s.toDouble() * s
                if ((s >= 0) != (prev >= 0)) zc++
                prev = s
            }
            if (sqrt(energy / n) > 500) {
                if (voiced == 0) onStart()
                voiced += n; crossings += zc; silentMs = 0
            } else if (voiced > 0) {
                silentMs += n * 1000 / rate
                if (silentMs >= 300) {
                    onUtterance("(${"%.1f".format(voiced.toDouble() / rate)} s, ${crossings.toLong() * rate / (2L * voiced)} Hz)")
                    voiced = 0; crossings = 0; silentMs = 0
                }
            }
        }
    }

    private class OpenAiRealtimeSession(private val model: String, private val auth: String) : WebSocketListener() {
        private var responses = 0
        private lateinit var vad: Vad

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            val sessionId = id("sess_", model, auth, System.identityHashCode(this))
            vad = Vad(24000, { webSocket.send(event("input_audio_buffer.speech_started")) }) { heard -> reply(webSocket, heard) }
            webSocket.send(event("session.created").put("session", JSONObject().put("id", sessionId).put("model", model)).toString())
        }

        private fun event(type: String) = JSONObject().put("type", type)
        private fun WebSocket.send(o: JSONObject) = send(o.toString())

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            // session.update is echoed back unchanged, unlike the OpenAI realtime API, which
            // applies the changes, so the VAD here stays at 24000 Hz whatever input format is set.
            // Client events the real API accepts, such as response.create and
            // conversation.item.create, get an error here.
            when (msg.optString("type")) {
                "session.update" -> webSocket.send(event("session.updated").put("session", msg.getJSONObject("session")))
                "input_audio_buffer.append" -> vad.feed(Base64.getDecoder().decode(msg.getString("audio")))
                else -> webSocket.send(event("error").put("error", JSONObject().put("message", "Unknown event type '${msg.optString("type")}'")))
            }
        }

        private fun reply(ws: WebSocket, heard: String) {
            val responseId = "resp_${++responses}"
            ws.send(event("input_audio_buffer.speech_stopped"))
            ws.send(event("conversation.item.input_audio_transcription.completed").put("transcript", heard))
            ws.send(event("response.created").put("response", JSONObject().put("id", responseId)))
            val answer = "I heard $heard"
            ws.send(event("response.audio_transcript.delta").put("delta", answer))
            speech(answer, 24000).toList().chunked(4800).forEach {
                ws.send(event("response.audio.delta").put("delta", Base64.getEncoder().encodeToString(it.toByteArray())))
            }
            ws.send(event("response.audio_transcript.done").put("transcript", answer))
            ws.send(event("response.done").put("response", JSONObject().put("id", responseId).put("status", "completed")))
        }
    }

    private class ElevenLabsConversation(private val agentId: String, private val agent: JSONObject) : WebSocketListener() {
        private var eventId = 0
        private lateinit var vad: Vad

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, reason) }

        private fun WebSocket.event(type: String, key: String, payload: JSONObject) =
            send(JSONObject().put("type", type).put(key, payload).toString())

        private fun say(ws: WebSocket, text: String) {
            ws.event("agent_response", "agent_response_event", JSONObject().put("agent_response", text))
            speech(text, 16000).toList().chunked(3200).forEach {
                ws.event("audio", "audio_event", JSONObject().put("audio_base_64", Base64.getEncoder().encodeToString(it.toByteArray())).put("event_id", ++eventId))
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = JSONObject(text)
            when {
                msg.optString("type") == "conversation_initiation_client_data" -> {
                    val conversationId = id("conv_", agentId, text, System.identityHashCode(this))
                    conversations += conversationId
                    vad = Vad(16000, {}) { heard ->
                        webSocket.event("user_transcript", "user_transcription_event", JSONObject().put("user_transcript", heard))
                        say(webSocket, "You said $heard")
                    }
                    webSocket.event("conversation_initiation_metadata", "conversation_initiation_metadata_event", JSONObject()
                        .put("conversation_id", conversationId)
                        .put("agent_output_audio_format", "pcm_16000")
                        .put("user_input_audio_format", "pcm_16000"))
                    val override = msg.optJSONObject("conversation_config_override")?.optJSONObject("agent")
                    val first = override?.optString("first_message")?.takeIf { it.isNotBlank() }
                        ?: agent.optJSONObject("conversation_config")?.optJSONObject("agent")?.optString("first_message").orEmpty()
                    if (first.isNotBlank()) say(webSocket, first)
                    webSocket.event("ping", "ping_event", JSONObject().put("event_id", ++eventId).put("ping_ms", 0))
                }
                msg.has("user_audio_chunk") -> if (::vad.isInitialized) vad.feed(Base64.getDecoder().decode(msg.getString("user_audio_chunk")))
                msg.optString("type") in setOf("pong", "user_activity", "feedback") -> {}
                else -> webSocket.close(1008, "Invalid message received")
            }
        }
    }
}
