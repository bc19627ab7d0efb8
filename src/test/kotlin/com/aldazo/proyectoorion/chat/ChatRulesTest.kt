package com.aldazo.proyectoorion.chat

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.models.Attachment
import com.aldazo.proyectoorion.models.AttachmentUtils
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.stubs.StubServer
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.viewmodel.ProcessingState
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules the chat rests on: tags, cleaning, attachment validation, request formats, error paths. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val vm by lazy { BrainViewModel(app) }
    private var stub: StubServer? = null
    private var server: MockWebServer? = null

    @After fun tearDown() { stub?.close(); server?.shutdown(); System.clearProperty("orion.api.base") }

    /** Sends [text] to [provider] (with a key unless [key] is null) and returns the reply shown. */
    private fun reply(provider: CloudProvider, text: String, attachments: List<Attachment> = emptyList(), key: String? = "k"): String {
        key?.let { DataManager(app).saveApiKey(provider, it) }
        vm.selectCloudProvider(provider)
        vm.sendMessage(text, attachments)
        val end = System.currentTimeMillis() + 5_000
        while (vm.processingState != ProcessingState.IDLE && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
        return vm.messages.last().first
    }

    private fun answering(vararg responses: MockResponse) {
        server = MockWebServer().apply { responses.forEach { enqueue(it) }; start() }
        System.setProperty("orion.api.base", server!!.url("/").toString().trimEnd('/'))
    }

    private fun attachment(name: String, mime: String, size: Long, base64: String? = null, text: String? = null) =
        Attachment(fileName = name, mimeType = mime, uri = Uri.parse("content://x/$name"), size = size, base64Data = base64, textContent = text)

    @Test
    fun cleanModelResponseDropsThinkBlocksAndMemoryTagsOnly() {
        assertEquals("Hi there [1] [nota: x]",
            vm.cleanModelResponse("<think>plan\nsteps</think>Hi [RECUERDO: likes tea]there [1] [nota: x] [EDITAR_LINAJE: a => b]"))
        assertEquals("Partial", vm.cleanModelResponse("Partial <think>still thinking"))
        assertEquals("a\n\nb", vm.cleanModelResponse("a\n[PENSAMIENTO: p]\n\n\nb"))
    }

    @Test
    fun userFactTagsBecomeMemoryEntriesOnce() {
        vm.processMemoryUpdate("q", "[RECUERDO: Lives in Lima] ok [RECUERDO:  ] [RECUERDO: lives in lima] [RECUERDO: Has a cat]")
        val expected = """{"memorias":["Lives in Lima","Has a cat"]}"""
        assertEquals(expected, vm.memoryJson)
        assertEquals(expected, DataManager(app).cargarMemoria())
        vm.processMemoryUpdate("q", "no tags")
        assertEquals(expected, vm.memoryJson)
    }

    @Test
    fun saturnoTagsAddAndEditByContent() {
        val saturno = AIPrivateMemory(app)
        vm.processSaturnoThoughts("[PENSAMIENTO: first idea][PENSAMIENTO: second idea][REFLEXION: old view][LINAJE: born today][PREGUNTA: why?]")
        assertEquals(listOf("first idea", "second idea"), saturno.obtenerPensamientos().map { it.first })
        vm.processSaturnoThoughts("[EDITAR_PENSAMIENTO: FIRST => better idea][EDITAR_PENSAMIENTO: second =>][EDITAR_REFLEXION: old =>][EDITAR_LINAJE: born => born at dawn][EDITAR_PREGUNTA: why => how?]")
        assertEquals(listOf("better idea"), saturno.obtenerPensamientos().map { it.first })
        assertTrue(saturno.obtenerReflexiones().isEmpty())
        assertEquals(listOf("born at dawn"), saturno.obtenerLinaje().map { it.first })
        assertEquals(listOf("how?"), saturno.obtenerPreguntasHeredadas().map { it.first })
    }

    @Test
    fun validateAttachmentChecksTypeThenSize() {
        val claude = CloudProvider.CLAUDE.models.first() // 5 MB, images and documents
        val mb = 1024L * 1024
        assertTrue(AttachmentUtils.validateAttachment(attachment("a.jpg", "image/jpeg", 5 * mb), claude).isValid)
        val big = AttachmentUtils.validateAttachment(attachment("b.jpg", "image/jpeg", 5 * mb + 1), claude)
        assertFalse(big.isValid); assertEquals("Archivo muy grande. Máximo: 5MB", big.message)
        assertEquals("Este modelo no soporta archivos de tipo PDF",
            AttachmentUtils.validateAttachment(attachment("c.pdf", "application/pdf", 1), claude).message)
        assertTrue(AttachmentUtils.validateAttachment(attachment("c.pdf", "application/pdf", 1), CloudProvider.GEMINI.models.first()).isValid)
        assertFalse(AttachmentUtils.validateAttachment(attachment("d.bin", "application/octet-stream", 1), CloudProvider.GEMINI.models.first()).isValid)
        assertFalse(AttachmentUtils.validateAttachment(attachment("e.png", "image/png", 1), CloudProvider.DEEPSEEK.models.first()).isValid)
    }

    @Test
    fun providersGetImagePartsDocumentsAsTextAndTheHistory() {
        stub = StubServer().start()
        val img = attachment("p.png", "image/png", 3, base64 = "AQID")
        val doc = attachment("n.txt", "text/plain", 5, text = "notes")
        assertEquals("look\n\n[n.txt]\nnotes", reply(CloudProvider.OPENAI, "look", listOf(img, doc)))
        val openAi = JSONObject(stub!!.server.takeRequest().body.readUtf8()).getJSONArray("messages")
        val parts = openAi.getJSONObject(1).getJSONArray("content")
        assertEquals("look\n\n[n.txt]\nnotes", parts.getJSONObject(0).getString("text"))
        assertEquals("data:image/png;base64,AQID", parts.getJSONObject(1).getJSONObject("image_url").getString("url"))

        assertEquals("again", reply(CloudProvider.CLAUDE, "again", listOf(img)))
        val claudeRequest = stub!!.server.takeRequest()
        assertEquals("2023-06-01", claudeRequest.getHeader("anthropic-version"))
        val claude = JSONObject(claudeRequest.body.readUtf8())
        assertTrue(claude.getString("system").contains("MEMORIA DEL USUARIO"))
        val msgs = claude.getJSONArray("messages")
        assertEquals(listOf("user" to "look", "assistant" to "look\n\n[n.txt]\nnotes"),
            (0..1).map { msgs.getJSONObject(it).let { m -> m.getString("role") to m.getString("content") } })
        assertEquals("AQID", msgs.getJSONObject(2).getJSONArray("content").getJSONObject(0).getJSONObject("source").getString("data"))

        assertEquals("plain", reply(CloudProvider.GEMINI, "plain"))
    }

    @Test
    fun httpErrorsEmptyBodiesAndMissingKeysEndAsErrorTexts() {
        answering(
            MockResponse().setResponseCode(401).setBody("""{"error":"bad key"}"""),
            MockResponse().setResponseCode(200).setBody(""),
            MockResponse().setResponseCode(503).setBody("down"),
        )
        assertEquals("""Error: 401 - {"error":"bad key"}""", reply(CloudProvider.QWEN, "hi"))
        assertEquals("Error: Empty response", reply(CloudProvider.KIMI, "hi"))
        assertTrue(reply(CloudProvider.GEMINI, "hi").startsWith("Error: HTTP 503"))
        DataManager(app).saveApiKey(CloudProvider.CLAUDE, "")
        assertEquals("Error: No API key", reply(CloudProvider.CLAUDE, "hi", key = null))
        assertEquals(3, server!!.requestCount)
        assertTrue(DataManager(app).cargarMemoria() == null && File(app.filesDir, "conversations").list()!!.size == 1)
    }
}
