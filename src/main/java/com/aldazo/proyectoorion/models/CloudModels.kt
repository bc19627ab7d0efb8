package com.aldazo.proyectoorion.models

/**
 * Catálogo de modelos de nube por proveedor. Precios en USD por millón de tokens (entrada/salida),
 * contexto en miles de tokens.
 */
private val TEXT_DOCS = setOf(ModalityCapability.TEXT, ModalityCapability.DOCUMENT)
private val TEXT_IMAGES = TEXT_DOCS + ModalityCapability.IMAGE

val CLOUD_MODELS: Map<CloudProvider, List<CloudModel>> = mapOf(
    CloudProvider.OPENAI to listOf(
        CloudModel("openai-gpt-4o-mini", "GPT-4o mini", "gpt-4o-mini", 0.15, 0.60, 128,
            mapOf("ES" to "Rápido y económico, entiende imágenes", "EN" to "Fast and affordable, understands images"),
            recommended = true, capabilities = TEXT_IMAGES),
        CloudModel("openai-gpt-4o", "GPT-4o", "gpt-4o", 2.50, 10.00, 128,
            mapOf("ES" to "Modelo insignia multimodal de OpenAI", "EN" to "OpenAI's multimodal flagship"),
            capabilities = TEXT_IMAGES)
    ),
    CloudProvider.CLAUDE to listOf(
        CloudModel("claude-haiku-3-5", "Claude 3.5 Haiku", "claude-3-5-haiku-20241022", 0.80, 4.00, 200,
            mapOf("ES" to "El Claude más rápido", "EN" to "The fastest Claude"),
            recommended = true, capabilities = TEXT_IMAGES, maxImageSize = 5),
        CloudModel("claude-sonnet-4", "Claude Sonnet 4", "claude-sonnet-4-20250514", 3.00, 15.00, 200,
            mapOf("ES" to "Razonamiento y escritura de alto nivel", "EN" to "High-level reasoning and writing"),
            capabilities = TEXT_IMAGES, maxImageSize = 5)
    ),
    CloudProvider.GEMINI to listOf(
        CloudModel("gemini-2.0-flash", "Gemini 2.0 Flash", "gemini-2.0-flash", 0.10, 0.40, 1048,
            mapOf("ES" to "Multimodal y muy rápido: imágenes, PDF, audio y vídeo", "EN" to "Multimodal and very fast: images, PDF, audio and video"),
            recommended = true, capabilities = ModalityCapability.values().toSet()),
        CloudModel("gemini-2.5-pro", "Gemini 2.5 Pro", "gemini-2.5-pro", 1.25, 10.00, 1048,
            mapOf("ES" to "El Gemini más capaz, con razonamiento", "EN" to "The most capable Gemini, with reasoning"),
            capabilities = ModalityCapability.values().toSet())
    ),
    CloudProvider.DEEPSEEK to listOf(
        CloudModel("deepseek-chat", "DeepSeek V3", "deepseek-chat", 0.27, 1.10, 64,
            mapOf("ES" to "Conversación general a bajo coste", "EN" to "General chat at low cost"),
            recommended = true, capabilities = TEXT_DOCS),
        CloudModel("deepseek-reasoner", "DeepSeek R1", "deepseek-reasoner", 0.55, 2.19, 64,
            mapOf("ES" to "Piensa paso a paso antes de responder", "EN" to "Thinks step by step before answering"),
            capabilities = TEXT_DOCS)
    ),
    CloudProvider.KIMI to listOf(
        CloudModel("kimi-k2", "Kimi K2", "kimi-k2-0711-preview", 0.60, 2.50, 128,
            mapOf("ES" to "Modelo abierto de Moonshot AI", "EN" to "Moonshot AI's open model"),
            recommended = true, capabilities = TEXT_DOCS),
        CloudModel("moonshot-v1-8k", "Moonshot v1 8K", "moonshot-v1-8k", 0.20, 2.00, 8,
            mapOf("ES" to "Respuestas cortas y baratas", "EN" to "Short, cheap answers"),
            capabilities = TEXT_DOCS)
    ),
    CloudProvider.QWEN to listOf(
        CloudModel("qwen-plus", "Qwen Plus", "qwen-plus", 0.40, 1.20, 131,
            mapOf("ES" to "Equilibrio entre calidad, velocidad y coste", "EN" to "Balance of quality, speed and cost"),
            recommended = true, capabilities = TEXT_DOCS),
        CloudModel("qwen-max", "Qwen Max", "qwen-max", 1.60, 6.40, 32,
            mapOf("ES" to "El Qwen más potente", "EN" to "The most powerful Qwen"),
            capabilities = TEXT_DOCS)
    )
)
