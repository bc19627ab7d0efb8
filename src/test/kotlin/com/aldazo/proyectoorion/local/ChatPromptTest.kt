/*
 * Pins buildChatPrompt's exact output for every ChatTemplate, using the same system prompt and
 * user message each time. Each expected string stops at the opening of the assistant turn, so the
 * model's answer continues straight from the prompt.
 */
package com.aldazo.proyectoorion.local

import com.aldazo.proyectoorion.ai.buildChatPrompt
import com.aldazo.proyectoorion.models.AVAILABLE_MODELS
import com.aldazo.proyectoorion.models.ChatTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each chat template's turn format, ending where the model starts its answer. */
class ChatPromptTest {
    private fun prompt(template: ChatTemplate) = buildChatPrompt(template, "Eres Orion.", "Hola")

    @Test fun chatml() = assertEquals(
        "<|im_start|>system\nEres Orion.<|im_end|>\n<|im_start|>user\nHola<|im_end|>\n<|im_start|>assistant\n",
        prompt(ChatTemplate.CHATML))

    /**
     * The empty think block is already in the prompt, so the model answers without writing its own
     * reasoning.
     */
    @Test fun qwen3AnswersWithoutThinking() = assertEquals(
        "<|im_start|>system\nEres Orion.<|im_end|>\n<|im_start|>user\nHola<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n",
        prompt(ChatTemplate.QWEN3))

    @Test fun llama3() = assertEquals(
        "<|start_header_id|>system<|end_header_id|>\n\nEres Orion.<|eot_id|>" +
            "<|start_header_id|>user<|end_header_id|>\n\nHola<|eot_id|><|start_header_id|>assistant<|end_header_id|>\n\n",
        prompt(ChatTemplate.LLAMA3))

    @Test fun phi3() = assertEquals(
        "<|system|>\nEres Orion.<|end|>\n<|user|>\nHola<|end|>\n<|assistant|>\n",
        prompt(ChatTemplate.PHI3))

    /**
     * Gemma has no system role: the system text is placed before the user text in the user turn,
     * separated by a blank line, and both Gemma templates produce the same string.
     */
    @Test fun gemmaPutsTheSystemPromptInTheUserTurn() {
        val expected = "<start_of_turn>user\nEres Orion.\n\nHola<end_of_turn>\n<start_of_turn>model\n"
        assertEquals(expected, prompt(ChatTemplate.GEMMA2))
        assertEquals(expected, prompt(ChatTemplate.GEMMA3))
    }

    @Test fun nemotron() = assertEquals(
        "<extra_id_0>System\nEres Orion.\n\n<extra_id_1>User\nHola\n<extra_id_1>Assistant\n",
        prompt(ChatTemplate.NEMOTRON))

    /** A catalogue model stops on the end-of-turn marker its own template writes. */
    @Test fun everyModelStopsOnItsTemplatesEndOfTurn() = AVAILABLE_MODELS.forEach { model ->
        val turn = prompt(model.template)
        // A substring check: for a CHATML model, a stop token such as <|im_end|> passes because
        // the system and user turns already contain it; the model id labels any failure.
        assertTrue(model.id, model.stopTokens.any { it in turn })
    }
}
