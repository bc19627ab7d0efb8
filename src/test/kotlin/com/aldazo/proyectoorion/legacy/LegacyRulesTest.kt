/*
 * Checks LegacyConversationEngine.createAgent against a MockWebServer: each failing HTTP answer
 * must give a null result and a specific lastError text, and a success must return the agent id,
 * send the profile's first message and language, and save the agent under the profile id in
 * "orion_legacy_agents". agentEngine points each new engine at the mock by setting the
 * "orion.api.base" system property, which tearDown clears before shutting the server down. The
 * callback ignores every event; only the return value and lastError are checked.
 */
package com.aldazo.proyectoorion.legacy

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.vivo.legacy.LegacyConversationCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyConversationEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import com.aldazo.proyectoorion.vivo.legacy.createAgent
import com.aldazo.proyectoorion.vivo.legacy.getLegacyStrings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the legacy jobs rest on: createAgent's error mapping. */
@RunWith(RobolectricTestRunner::class)
class LegacyRulesTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * One server per test instance; server.url starts it on first use.
     */
    private val server = MockWebServer()

    @After
    fun tearDown() {
        System.clearProperty("orion.api.base")
        server.shutdown()
    }

    /**
     * Every list and map is non-empty, so any field createAgent copies into the request has
     * content; the id memorial_1 is the key the created agent is saved under, and the
     * personality's greeting is the expected first_message.
     */
    private val full = LegacyEngine.LegacyProfile(
        "memorial_1", LegacyEngine.LegacyType.MEMORIAL, "Rosa", "abuela", "voice_9",
        LegacyEngine.LegacyMemories("1931", "2019", "costurera", listOf("coser", "bailar"), mapOf("comida" to "paella"),
            listOf("criar a seis hijos"), listOf("paciencia"), listOf("Juan"), listOf("Valencia"), listOf("paella del domingo"),
            listOf("honestidad"), listOf("no te rindas"), listOf("la playa en agosto"), mapOf("Juan" to "Juanito")),
        LegacyEngine.LegacyPersonality("alegre", "natural", "a menudo", listOf("ay mi niño"), mapOf("triste" to "dulce"),
            "voz suave", listOf("¡Hola, cariño!")),
        listOf(LegacyEngine.LegacyMessage("m1", "Juan", "cumpleaños", "Feliz día", 1700000000000, 1600000000000)),
        1500000000000, null, 3
    )

    private fun agentEngine(): LegacyConversationEngine {
        // Set each time an engine is built; server.url("/") ends in a slash, which is trimmed off.
        System.setProperty("orion.api.base", server.url("/").toString().trimEnd('/'))
        return LegacyConversationEngine(context, "xi-key", full, getLegacyStrings("EN"), "EN", object : LegacyConversationCallback {
            override fun onTranscript(source: String, text: String, isFinal: Boolean) {}
            override fun onAgentResponse(text: String) {}
            override fun onConnected(conversationId: String) {}
            override fun onStateChanged(state: LegacyConversationEngine.ConvoState) {}
            override fun onDisconnected(reason: String) {}
            override fun onError(error: String) {}
        })
    }

    /**
     * Queues exactly one response, builds a fresh engine and requires the call to fail, then
     * returns the message the engine recorded.
     */
    private fun errorFor(code: Int, body: String): String? {
        server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        val engine = agentEngine()
        assertNull(runBlocking { engine.createAgent("voice_9") })
        return engine.lastError
    }

    @Test
    fun createAgentMapsElevenLabsErrors() {
        // 401 and 403 give fixed texts; 422 takes detail.message; 500 takes a string detail; a
        // non-JSON 502 body is used as it is; and a 200 with an empty agent_id still counts as a
        // failure.
        assertEquals("API Key inválida o sin permisos de Conversational AI", errorFor(401, "{}"))
        assertEquals("Tu plan no incluye Conversational AI", errorFor(403, "{}"))
        assertEquals("Error de configuración: voice not found", errorFor(422, "{\"detail\":{\"message\":\"voice not found\"}}"))
        assertEquals("Error ElevenLabs: busy", errorFor(500, "{\"detail\":\"busy\"}"))
        assertEquals("Error ElevenLabs: Bad Gateway", errorFor(502, "Bad Gateway"))
        assertTrue(errorFor(200, "{\"agent_id\":\"\"}")!!.startsWith("Error ElevenLabs"))

        server.enqueue(MockResponse().setBody("{\"agent_id\":\"agent_42\"}"))
        val engine = agentEngine()
        assertEquals("agent_42", runBlocking { engine.createAgent("voice_9") })
        // requestCount includes the requests made by the earlier errorFor calls, which are still
        // queued, so these are dropped and the last request taken is the successful create.
        repeat(server.requestCount - 1) { server.takeRequest() }
        val request = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("¡Hola, cariño!", request.getJSONObject("conversation_config").getJSONObject("agent").getString("first_message"))
        // The language code "EN" passed to the engine is sent in lower case.
        assertEquals("en", request.getJSONObject("conversation_config").getJSONObject("agent").getString("language"))
        val saved = JSONObject(context.getSharedPreferences("orion_legacy_agents", 0).getString(full.id, null)!!)
        assertEquals("agent_42", saved.getString("agent_id"))

        // With the server down the connection itself fails, which is reported as a connection
        // error rather than an HTTP one.
        server.shutdown()
        val offline = agentEngine()
        assertNull(runBlocking { offline.createAgent("voice_9") })
        assertTrue(offline.lastError!!.startsWith("Error de conexión"))
    }
}
