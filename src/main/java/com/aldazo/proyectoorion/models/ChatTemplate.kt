/*
 * Enumerates seven fixed chat template constants, with no fields or behavior.
 */
package com.aldazo.proyectoorion.models

enum class ChatTemplate {
    CHATML, LLAMA3, PHI3, GEMMA2, GEMMA3, NEMOTRON, QWEN3
}
