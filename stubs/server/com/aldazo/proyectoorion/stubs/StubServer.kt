package com.aldazo.proyectoorion.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable
import java.net.InetAddress

/**
 * Stand-in for the cloud services the app calls (OpenAI-style chat completions, Anthropic,
 * Gemini, OpenAI realtime, ElevenLabs). A loopback MockWebServer; each reply is computed from the
 * request (no canned answers). `start()` points the app at it through `orion.api.base`.
 */
class StubServer : Closeable {
    val server = MockWebServer()

    /** One route answers a request it knows, or returns null. */
    fun interface Route {
        fun answer(request: RecordedRequest): MockResponse?
    }

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                ROUTES.firstNotNullOfOrNull { it.answer(request) } ?: MockResponse().setResponseCode(404)
                    .setBody("{\"error\":{\"message\":\"no stub for ${request.method} ${request.path}\"}}")
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        System.setProperty("orion.api.base", server.url("/").toString().trimEnd('/'))
        return this
    }

    override fun close() {
        System.clearProperty("orion.api.base")
        server.shutdown()
    }

    companion object {
        /** Every route of every service; each service adds its own. */
        val ROUTES: List<Route> = listOf(
            VoiceRoutes.openAiRealtime, VoiceRoutes.elevenLabs,
            ChatRoutes.openAiStyle, ChatRoutes.anthropic, ChatRoutes.gemini,
        )
    }
}
