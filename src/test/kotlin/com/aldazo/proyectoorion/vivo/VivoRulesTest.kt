/*
 * Unit tests, run under Robolectric, that pin down the rules behind the live-mode engines:
 * VoiceEssenceEngine's WAV header patching, its mapping of ElevenLabs clone replies to messages
 * and its phrase ranking, and how EssenceConversationEngine and OrionVivoEngine turn server JSON
 * events into states, transcripts, callbacks and a pong. Each test builds its engine directly and
 * calls the handlers itself, feeding hand-written JSON or a MockWebServer reply, so no real socket
 * or microphone is involved. Callbacks append to the shared events list, and the assertions then
 * compare its whole content.
 */
package com.aldazo.proyectoorion.vivo

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.vivo.essence.EssenceCallback
import com.aldazo.proyectoorion.vivo.essence.EssenceConversationCallback
import com.aldazo.proyectoorion.vivo.essence.EssenceConversationEngine
import com.aldazo.proyectoorion.vivo.essence.EssenceConversationEngine.ConvoState
import com.aldazo.proyectoorion.vivo.essence.VoiceEssenceEngine
import com.aldazo.proyectoorion.vivo.essence.handleCloneResponse
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.ByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The rules under the live-mode jobs: WAV header, clone errors, server events, pattern ranking. */
@RunWith(RobolectricTestRunner::class)
class VivoRulesTest {
    /**
     * Robolectric's application context gives the engines a filesDir to write recordings and
     * profiles in.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit creates a new instance for each test, so this list starts empty in every test. It is a
     * CopyOnWriteArrayList so entries appended from other threads can be read by the test thread
     * while it asserts.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Only a successful clone is recorded and every other callback does nothing, so in the clone
     * test the list holds clone successes alone.
     */
    private val essenceCallback = object : EssenceCallback {
        override fun onRecordingStarted() {}
        override fun onRecordingStopped(totalSeconds: Int) {}
        override fun onRecordingProgress(seconds: Int, targetSeconds: Int) {}
        override fun onProcessingStarted(message: String) {}
        override fun onAnalysisComplete(patterns: VoiceEssenceEngine.LinguisticProfile) {}
        override fun onVoiceCloned(voiceId: String, voiceName: String) { events += "cloned $voiceId $voiceName" }
        override fun onProfileLoaded(profile: VoiceEssenceEngine.EssenceProfile) {}
        override fun onProfileDeleted() {}
        override fun onError(error: String) {}
    }

    @Test
    fun wavHeaderIsRewrittenWithTheRecordedSize() {
        val engine = VoiceEssenceEngine(context, "k", essenceCallback)
        val file = File(context.filesDir, "t.wav")
        val out = ByteArrayOutputStream()
        // The header is first written with a data size of 0. Then 1000 payload bytes 0, 1, 2, …
        // (wrapping as bytes) are appended, and updateWavHeader must patch the sizes in place.
        engine.writeWavHeader(out, 0)
        file.writeBytes(out.toByteArray() + ByteArray(1000) { it.toByte() })
        engine.updateWavHeader(file, 1000)

        val bytes = file.readBytes()
        val h = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Expected values for 1000 data bytes: a RIFF size of 36 + 1000 = 1036, a 16-byte PCM fmt
        // chunk (format 1), mono, 44100 Hz, a byte rate of 44100 × 1 channel × 2 bytes = 88200, a
        // block align of 2, 16 bits, and then a data size of 1000.
        assertEquals("RIFF", String(bytes, 0, 4)); assertEquals(1036, h.getInt(4)); assertEquals("WAVE", String(bytes, 8, 4))
        assertEquals("fmt ", String(bytes, 12, 4)); assertEquals(16, h.getInt(16))
        assertEquals(1, h.getShort(20).toInt()); assertEquals(1, h.getShort(22).toInt())
        assertEquals(44100, h.getInt(24)); assertEquals(88200, h.getInt(28))
        assertEquals(2, h.getShort(32).toInt()); assertEquals(16, h.getShort(34).toInt())
        assertEquals("data", String(bytes, 36, 4)); assertEquals(1000, h.getInt(40))
        // 44 header bytes plus 1000 payload bytes give 1044. The last byte is still payload byte
        // 999, which shows the patch rewrote only the header and did not shift or trim the audio.
        assertEquals(1044, bytes.size); assertEquals(999.toByte(), bytes[1043])
    }

    @Test
    fun cloneResponsesMapToTheirMessages() = MockWebServer().use { server ->
        val engine = VoiceEssenceEngine(context, "k", essenceCallback)
        // A 44-byte header plus 31 seconds of silence at 88200 bytes per second, so the saved
        // profile is expected to report 31 seconds.
        val file = File(context.filesDir, "rec.wav").apply { writeBytes(ByteArray(44 + 88200 * 31)) }
        // Queues one reply, runs handleCloneResponse against the mock server, and returns null on
        // success or the thrown exception's message, so each case below reads as a reply and its
        // expected text.
        fun clone(code: Int, body: String): String? {
            server.enqueue(MockResponse().setResponseCode(code).setBody(body))
            return try {
                runBlocking { engine.handleCloneResponse(Request.Builder().url(server.url("/v1/voices/add")).build(), file, "Ana", "Ana") }
                null
            } catch (e: Exception) { e.message }
        }
        // A 401 is split by the detail message in its JSON body into write permission and plan
        // limits, and a body that is not JSON at all falls back to the invalid-key message. 403,
        // 429 and other codes each get their own text; the last carries the code and the raw body.
        assertTrue(clone(401, """{"detail":{"message":"missing write permission"}}""")!!.startsWith("Tu API Key no tiene permisos de escritura"))
        assertTrue(clone(401, """{"detail":{"message":"your subscription plan"}}""")!!.startsWith("Tu plan de ElevenLabs no incluye"))
        assertTrue(clone(401, "not json")!!.startsWith("API Key inválida"))
        assertTrue(clone(403, "{}")!!.startsWith("Acceso denegado"))
        assertTrue(clone(429, "{}")!!.startsWith("Límite de uso"))
        assertEquals("Error ElevenLabs: 500\nboom", clone(500, "boom"))
        // A 200 without voice_id is also a failure.
        assertEquals("No se recibió voice_id de ElevenLabs", clone(200, "{}"))
        // None of the failed replies removes the recording.
        assertTrue(file.exists())

        // On success the callback gets the returned id and the name, a profile is stored with the
        // 31 s duration, and the recording is deleted. The events list has one entry because none
        // of the failures above called onVoiceCloned.
        assertEquals(null, clone(200, """{"voice_id":"v42"}"""))
        assertEquals(listOf("cloned v42 Ana"), events)
        assertEquals(31, VoiceEssenceEngine.loadProfile(context)!!.durationSec)
        assertFalse(file.exists())
    }

    /** A socket that keeps what the engine sends. */
    private class Sent : WebSocket {
        /**
         * Every text frame the engine sends, in order.
         */
        val texts = CopyOnWriteArrayList<String>()
        /**
         * Released by the first text containing "pong", so the test can wait for a reply that may
         * arrive off the test thread.
         */
        val ponged = CountDownLatch(1)
        override fun send(text: String): Boolean { texts += text; if ("pong" in text) ponged.countDown(); return true }
        override fun send(bytes: ByteString) = false
        override fun request() = Request.Builder().url("http://localhost/").build()
        override fun queueSize() = 0L
        override fun close(code: Int, reason: String?) = true
        override fun cancel() {}
    }

    @Test
    fun conversationServerEventsDriveStateTranscriptsAudioAndPong() = runBlocking {
        // Grants the microphone permission to Robolectric's application before the engine is
        // created.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val states = CopyOnWriteArrayList<ConvoState>()
        val profile = VoiceEssenceEngine.EssenceProfile("v", "Ana", "Ana",
            VoiceEssenceEngine.LinguisticProfile(emptyList(), emptyList(), emptyList(), "natural", "natural", "natural", emptyMap()), emptyList(), 0L, 30)
        val engine = EssenceConversationEngine(context, "k", profile, "", object : EssenceConversationCallback {
            override fun onStateChanged(state: ConvoState) { states += state }
            override fun onTranscript(source: String, text: String, isFinal: Boolean) { events += "$source:$text" }
            override fun onAgentResponse(text: String) { events += "response:$text" }
            override fun onError(error: String) { events += "error:$error" }
            override fun onConnected(conversationId: String) { events += "connected:$conversationId" }
            override fun onDisconnected(reason: String) {}
        }, null, "ES")
        // The fake socket is set directly, so no connection is opened and handleServerEvent is
        // driven by hand.
        val socket = Sent()
        engine.webSocket = socket

        // The initiation metadata gives the conversation id and a 22050 Hz PCM output format, and
        // the engine reports CONNECTED and then LISTENING.
        engine.handleServerEvent("""{"type":"conversation_initiation_metadata","conversation_initiation_metadata_event":{"conversation_id":"c1","agent_output_audio_format":"pcm_22050"}}""")
        assertEquals(listOf(ConvoState.CONNECTED, ConvoState.LISTENING), states.toList())
        // A user transcript moves the state to THINKING and reaches onTranscript with source
        // "user".
        engine.handleServerEvent("""{"type":"user_transcript","user_transcription_event":{"user_transcript":"hola"}}""")
        assertEquals(ConvoState.THINKING, engine.state.value)
        // An agent response is reported twice, first as an "agent" transcript and then through
        // onAgentResponse, as the final events list shows.
        engine.handleServerEvent("""{"type":"agent_response","agent_response_event":{"agent_response":"qué tal"}}""")
        // 44100 zero bytes are one second of 16-bit mono audio at the 22050 Hz announced above
        // (22050 × 2 bytes).
        val audio = Base64.getEncoder().encodeToString(ByteArray(44100))
        engine.handleServerEvent("""{"type":"audio","audio_event":{"audio_base_64":"$audio","event_id":3}}""")
        assertEquals(ConvoState.SPEAKING, engine.state.value)
        assertTrue(engine.isSpeaking.get())
        // An interruption naming the same event_id 3 as the audio ends speaking and returns the
        // state to LISTENING.
        engine.handleServerEvent("""{"type":"interruption","interruption_event":{"event_id":3}}""")
        assertEquals(ConvoState.LISTENING, engine.state.value)
        assertFalse(engine.isSpeaking.get())
        engine.handleServerEvent("""{"type":"ping","ping_event":{"event_id":7,"ping_ms":0}}""")
        // The test waits up to 5 seconds for the pong rather than checking at once, since it may
        // be sent asynchronously.
        assertTrue(socket.ponged.await(5, TimeUnit.SECONDS))
        // The engine is stopped and destroyed before the events are compared, and the expected
        // list has no error entries.
        engine.stop(); engine.destroy()

        assertEquals(listOf("connected:c1", "user:hola", "agent:qué tal", "response:qué tal"), events.toList())
        // The pong carries back the ping's event_id 7.
        val pong = JSONObject(socket.texts.first { it.contains("pong") })
        assertEquals(7, pong.getInt("event_id"))
    }

    @Test
    fun realtimeEventsBuildTheTranscriptAndReportErrors() {
        // OrionVivoEngine with English strings; its callback records only errors.
        val engine = OrionVivoEngine(context, "sk", object : OrionVivoCallback {
            override fun onStateChanged(state: OrionVivoEngine.VivoState) {}
            override fun onMemoryLoaded(memory: UserMemory) {}
            override fun onError(error: String) { events += error }
        }, getVivoStrings("EN"), "EN")
        // Speech start and stop from the server's voice detection map to LISTENING and THINKING.
        engine.handleServerEvent("""{"type":"input_audio_buffer.speech_started"}""")
        assertEquals(OrionVivoEngine.VivoState.LISTENING, engine.state.value)
        engine.handleServerEvent("""{"type":"input_audio_buffer.speech_stopped"}""")
        assertEquals(OrionVivoEngine.VivoState.THINKING, engine.state.value)
        // The user transcription " hello " is kept trimmed as a user entry (true). The two deltas
        // "hi " and "there" join into one assistant entry (false), "hi there".
        engine.handleServerEvent("""{"type":"conversation.item.input_audio_transcription.completed","transcript":" hello "}""")
        engine.handleServerEvent("""{"type":"response.audio_transcript.delta","delta":"hi "}""")
        engine.handleServerEvent("""{"type":"response.audio_transcript.delta","delta":"there"}""")
        engine.handleServerEvent("""{"type":"response.audio_transcript.done"}""")
        // An error event passes its message unchanged to onError.
        engine.handleServerEvent("""{"type":"error","error":{"message":"Invalid model"}}""")
        assertEquals(listOf(true to "hello", false to "hi there"), engine.transcript.value)
        assertEquals(listOf("Invalid model"), events.toList())
        engine.destroy()
    }

    @Test
    fun patternsAreRankedFromMostToLeastFrequent() {
        val engine = VoiceEssenceEngine(context, "k", essenceCallback)
        // Lowercased, "la verdad" occurs five times across these texts, "es que" four times and
        // "que sí" twice, which fixes the expected order of the first three phrases.
        val p = engine.buildLinguisticProfile(listOf(
            "La verdad es que sí. La verdad me gusta.", "Es que no sé, la verdad.", "La verdad, bueno, la verdad.", "Es que claro. Es que sí."))
        assertEquals(listOf("la verdad", "es que", "que sí"), p.commonPhrases.take(3))
        // Sentence openings come back as patterns ending in an ellipsis, and exactly these two are
        // expected.
        assertEquals(listOf("es que…", "la verdad…"), p.sentencePatterns)
    }
}
