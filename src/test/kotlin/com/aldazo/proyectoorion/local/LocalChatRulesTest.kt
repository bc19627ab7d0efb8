/*
 * Checks three rules of a local answer: how LocalMessageCallback fills a BrainViewModel's message
 * lists and a deferred result, how applyLocalMemoryOps gates memory tags by model, and how
 * LocalLLMEngine stops a real stream on a tiny GGUF model with the native library loaded. The view
 * model is built directly on the application context, without any activity.
 */
package com.aldazo.proyectoorion.local

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.ai.LLMCallback
import com.aldazo.proyectoorion.ai.LocalLLMEngine
import com.aldazo.proyectoorion.data.ChatMessage
import com.aldazo.proyectoorion.models.getLocalModelById
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.viewmodel.LocalMessageCallback
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import com.aldazo.proyectoorion.data.AIPrivateMemory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Rules of a local answer: stop tokens, stopping the engine, and the memory operations each capability level allows. */
@RunWith(RobolectricTestRunner::class)
class LocalChatRulesTest {
    private val viewModel = BrainViewModel(ApplicationProvider.getApplicationContext())

    /** A stop sequence, even split over pieces, ends the answer; it and what follows are trimmed. */
    @Test
    fun stopSequenceIsTrimmedAndEndsTheAnswer() {
        viewModel.currentResponse.clear()
        // Placeholder entries that the callback fills in place, through the indices passed to it.
        viewModel.messages.add("" to false)
        viewModel.chatMessages.add(ChatMessage.aiText(""))
        val result = CompletableDeferred<String>()
        val callback = LocalMessageCallback(
            getLocalModelById("qwen2.5-0.5b")!!, viewModel,
            viewModel.messages.lastIndex, viewModel.chatMessages.lastIndex, result
        )
        // The stop marker arrives split over two pieces, "<|im_" and "end|>", and text follows it;
        // the joined stream "Hola mundo<|im_end|>\n<|im_start|>user" must come out as "Hola
        // mundo".
        listOf("Hola", " mundo", "<|im_", "end|>", "\n<|im_start|>user").forEach(callback::onToken)
        callback.onComplete()

        assertEquals("Hola mundo", runBlocking { result.await() })
        assertEquals("Hola mundo" to false, viewModel.messages.last())
        assertEquals("Hola mundo", viewModel.chatMessages.last().text)
    }

    @Test
    fun memoryOperationsFollowTheCapabilityLevel() {
        val reply = "Vale. [RECUERDO: le gusta el mar] [PENSAMIENTO: quiere calma]"
        // A second AIPrivateMemory on the same context, used only to read back the thoughts the
        // view model stores.
        val saturno = AIPrivateMemory(ApplicationProvider.getApplicationContext())

        // The three calls build on each other: memoryJson keeps the STANDARD write, so the
        // ADVANCED step only checks the thought.
        viewModel.applyLocalMemoryOps(getLocalModelById("smollm2-135m")!!, "hola", reply) // BASIC
        assertFalse("le gusta el mar" in viewModel.memoryJson)

        viewModel.applyLocalMemoryOps(getLocalModelById("qwen3-1.7b")!!, "hola", reply) // STANDARD
        assertTrue("le gusta el mar" in viewModel.memoryJson)
        assertTrue(saturno.obtenerPensamientos().none { "quiere calma" in it.first })

        viewModel.applyLocalMemoryOps(getLocalModelById("gemma3-4b")!!, "hola", reply) // ADVANCED
        assertTrue(saturno.obtenerPensamientos().any { "quiere calma" in it.first })
    }

    /** stopGeneration (what a stop token calls) ends llama.cpp's stream at the next piece, then completes. */
    @Test
    fun stopGenerationEndsTheStream() {
        // Loads the native library from target/jllama and writes a tiny model into filesDir, so a
        // real engine can run on the JVM.
        TinyGguf.prepareNative(File("target/jllama"))
        val gguf = File(ApplicationProvider.getApplicationContext<Context>().filesDir, "tiny.gguf")
        TinyGguf.write(gguf)
        val engine = LocalLLMEngine()
        assertTrue(engine.loadModel(gguf.path))
        val pieces = mutableListOf<String>()
        var completed = false
        engine.generate("hola", 500, object : LLMCallback {
            override fun onToken(token: String) { pieces += token; if (pieces.size == 3) engine.stopGeneration() }
            override fun onComplete() { completed = true }
            override fun onError(error: String) = fail(error)
        })
        // The assertions run right after generate returns, so the test expects generate to block
        // until its callbacks have finished; exactly 3 pieces means no token arrived after the
        // stop.
        assertEquals(3, pieces.size)
        assertTrue(completed)
    }
}
