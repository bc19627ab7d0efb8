package com.aldazo.proyectoorion.ai

import com.aldazo.proyectoorion.models.ChatTemplate

/**
 * Prompt de un turno (sistema + usuario) en el formato de [template], terminado donde el modelo
 * empieza a responder. El BOS lo añade el tokenizador de llama.cpp.
 */
fun buildChatPrompt(template: ChatTemplate, systemPrompt: String, userPrompt: String): String = when (template) {
    // Every branch ends with the assistant turn left open and no end marker, so the model's next
    // tokens are the answer. Both prompts are inserted verbatim; nothing in them is escaped.
    ChatTemplate.CHATML ->
        "<|im_start|>system\n$systemPrompt<|im_end|>\n<|im_start|>user\n$userPrompt<|im_end|>\n<|im_start|>assistant\n"
    // Qwen3: ChatML con el bloque de pensamiento vacío (modo sin thinking, respuesta directa)
    ChatTemplate.QWEN3 ->
        "<|im_start|>system\n$systemPrompt<|im_end|>\n<|im_start|>user\n$userPrompt<|im_end|>\n<|im_start|>assistant\n<think>\n\n</think>\n\n"
    // Each Llama 3 turn is closed by <|eot_id|>. The header is followed by two newlines before the
    // content.
    ChatTemplate.LLAMA3 ->
        "<|start_header_id|>system<|end_header_id|>\n\n$systemPrompt<|eot_id|>" +
            "<|start_header_id|>user<|end_header_id|>\n\n$userPrompt<|eot_id|>" +
            "<|start_header_id|>assistant<|end_header_id|>\n\n"
    ChatTemplate.PHI3 ->
        "<|system|>\n$systemPrompt<|end|>\n<|user|>\n$userPrompt<|end|>\n<|assistant|>\n"
    // Gemma no tiene rol de sistema: va delante del mensaje del usuario
    ChatTemplate.GEMMA2, ChatTemplate.GEMMA3 ->
        "<start_of_turn>user\n$systemPrompt\n\n$userPrompt<end_of_turn>\n<start_of_turn>model\n"
    // Nemotron has no end-of-turn token: each role header with its <extra_id_N> marker starts the
    // next turn.
    ChatTemplate.NEMOTRON ->
        "<extra_id_0>System\n$systemPrompt\n\n<extra_id_1>User\n$userPrompt\n<extra_id_1>Assistant\n"
}
