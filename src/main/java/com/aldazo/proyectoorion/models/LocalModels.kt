/*
 * Holds a fixed, read-only catalog of downloadable GGUF models, each bundling its file name, chat
 * template, stop tokens, category and memory capability level, plus the helpers that read it.
 * Every lookup scans AVAILABLE_MODELS in declaration order, so find-based lookups return the first
 * match or null, and filters keep catalog order. canModelEditMemory returns false, and
 * getModelCapabilityLevel returns null, when the id is unknown. The memory filters delegate to
 * canEditMemory and canAddFullMemory on each entry. Because the list never changes, the cached
 * MODELS_BY_CATEGORY and the per-call getModelsByCategory give the same lists for any category
 * present in the catalog.
 */
package com.aldazo.proyectoorion.models

/**
 * Catálogo de modelos locales disponibles para descarga.
 * - Rutas de archivo separadas (GGUF)
 * - capabilityLevel para modelos de memoria
 */

val AVAILABLE_MODELS = listOf(
    // ═══════════════════════════════════════════════════════════════════
    // ALIBABA - QWEN
    // ═══════════════════════════════════════════════════════════════════
    
    // Qwen3 - Nueva generación con thinking mode
    AvailableModel(
        id = "qwen3-0.6b",
        name = "Qwen3 0.6B",
        description = mapOf(
            "ES" to "Ultrarrápido con modo thinking",
            "EN" to "Ultra-fast with thinking mode",
            "CN" to "超快速，支持思考模式",
            "FR" to "Ultra-rapide avec mode réflexion",
            "RU" to "Ультрабыстрый с режимом мышления",
            "PT" to "Ultrarrápido com modo pensamento"
        ),
        sizeGb = 0.5f,
        downloadUrl = "https://huggingface.co/unsloth/Qwen3-0.6B-GGUF/resolve/main/Qwen3-0.6B-Q4_K_M.gguf",
        fileName = "Qwen3-0.6B-Q4_K_M.gguf",
        template = ChatTemplate.QWEN3,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.BASIC,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "qwen3-1.7b",
        name = "Qwen3 1.7B",
        description = mapOf(
            "ES" to "Excelente relación tamaño/potencia",
            "EN" to "Excellent size/power ratio",
            "CN" to "绝佳的尺寸/性能比",
            "FR" to "Excellent rapport taille/puissance",
            "RU" to "Отличное соотношение размер/мощность",
            "PT" to "Excelente relação tamanho/potência"
        ),
        sizeGb = 1.2f,
        downloadUrl = "https://huggingface.co/unsloth/Qwen3-1.7B-GGUF/resolve/main/Qwen3-1.7B-Q4_K_M.gguf",
        fileName = "Qwen3-1.7B-Q4_K_M.gguf",
        template = ChatTemplate.QWEN3,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.STANDARD,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "qwen3-4b",
        name = "Qwen3 4B",
        description = mapOf(
            "ES" to "Potencia de 72B en 4B params ⚡",
            "EN" to "72B power in 4B params ⚡",
            "CN" to "4B参数达72B性能 ⚡",
            "FR" to "Puissance 72B en 4B params ⚡",
            "RU" to "Мощь 72B в 4B параметрах ⚡",
            "PT" to "Potência de 72B em 4B params ⚡"
        ),
        sizeGb = 2.7f,
        downloadUrl = "https://huggingface.co/unsloth/Qwen3-4B-GGUF/resolve/main/Qwen3-4B-Q4_K_M.gguf",
        fileName = "Qwen3-4B-Q4_K_M.gguf",
        template = ChatTemplate.QWEN3,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
    
    // Qwen 2.5 - Generación anterior (muy estable)
    AvailableModel(
        id = "qwen2.5-0.5b",
        name = "Qwen 2.5 0.5B",
        description = mapOf(
            "ES" to "Ultrarrápido y estable",
            "EN" to "Ultra-fast and stable",
            "CN" to "超快速且稳定",
            "FR" to "Ultra-rapide et stable",
            "RU" to "Ультрабыстрый и стабильный",
            "PT" to "Ultrarrápido e estável"
        ),
        sizeGb = 0.4f,
        downloadUrl = "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf",
        fileName = "qwen2.5-0.5b-instruct-q4_k_m.gguf",
        template = ChatTemplate.CHATML,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.BASIC,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "qwen2.5-1.5b",
        name = "Qwen 2.5 1.5B",
        description = mapOf(
            "ES" to "Buen equilibrio velocidad/calidad",
            "EN" to "Good speed/quality balance",
            "CN" to "速度与质量的良好平衡",
            "FR" to "Bon équilibre vitesse/qualité",
            "RU" to "Хороший баланс скорость/качество",
            "PT" to "Bom equilíbrio velocidade/qualidade"
        ),
        sizeGb = 1.12f,
        downloadUrl = "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf",
        fileName = "qwen2.5-1.5b-instruct-q4_k_m.gguf",
        template = ChatTemplate.CHATML,
        recommended = false,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.STANDARD,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "qwen2.5-3b",
        name = "Qwen 2.5 3B",
        description = mapOf(
            "ES" to "Potente y eficiente ⚡",
            "EN" to "Powerful and efficient ⚡",
            "CN" to "强大高效 ⚡",
            "FR" to "Puissant et efficace ⚡",
            "RU" to "Мощный и эффективный ⚡",
            "PT" to "Potente e eficiente ⚡"
        ),
        sizeGb = 2.05f,
        downloadUrl = "https://huggingface.co/Qwen/Qwen2.5-3B-Instruct-GGUF/resolve/main/qwen2.5-3b-instruct-q4_k_m.gguf",
        fileName = "qwen2.5-3b-instruct-q4_k_m.gguf",
        template = ChatTemplate.CHATML,
        recommended = false,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.ALIBABA,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
    
    // ═══════════════════════════════════════════════════════════════════
    // GOOGLE - GEMMA 3
    // ═══════════════════════════════════════════════════════════════════
    AvailableModel(
        id = "gemma3-1b",
        name = "Gemma 3 1B",
        description = mapOf(
            "ES" to "Compacto y muy capaz",
            "EN" to "Compact and very capable",
            "CN" to "紧凑且非常强大",
            "FR" to "Compact et très capable",
            "RU" to "Компактный и очень способный",
            "PT" to "Compacto e muito capaz"
        ),
        sizeGb = 0.78f,
        downloadUrl = "https://huggingface.co/unsloth/gemma-3-1b-it-GGUF/resolve/main/gemma-3-1b-it-Q4_K_M.gguf",
        fileName = "gemma-3-1b-it-Q4_K_M.gguf",
        template = ChatTemplate.GEMMA3,
        recommended = true,
        stopTokens = listOf("<end_of_turn>", "<eos>"),
        category = ModelCategory.GOOGLE,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.STANDARD,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "gemma3-4b",
        name = "Gemma 3 4B",
        description = mapOf(
            "ES" to "Muy potente, ideal para móvil ⚡",
            "EN" to "Very powerful, ideal for mobile ⚡",
            "CN" to "非常强大，适合移动端 ⚡",
            "FR" to "Très puissant, idéal mobile ⚡",
            "RU" to "Очень мощный, для мобильных ⚡",
            "PT" to "Muito potente, ideal móvel ⚡"
        ),
        sizeGb = 2.6f,
        downloadUrl = "https://huggingface.co/unsloth/gemma-3-4b-it-GGUF/resolve/main/gemma-3-4b-it-Q4_K_M.gguf",
        fileName = "gemma-3-4b-it-Q4_K_M.gguf",
        template = ChatTemplate.GEMMA3,
        recommended = true,
        stopTokens = listOf("<end_of_turn>", "<eos>"),
        category = ModelCategory.GOOGLE,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
    
    // ═══════════════════════════════════════════════════════════════════
    // META - LLAMA 3.2
    // ═══════════════════════════════════════════════════════════════════
    AvailableModel(
        id = "llama3.2-1b",
        name = "Llama 3.2 1B",
        description = mapOf(
            "ES" to "Ultraligero y rápido",
            "EN" to "Ultra-light and fast",
            "CN" to "超轻快速",
            "FR" to "Ultra-léger et rapide",
            "RU" to "Ультралёгкий и быстрый",
            "PT" to "Ultraleve e rápido"
        ),
        sizeGb = 0.78f,
        downloadUrl = "https://huggingface.co/bartowski/Llama-3.2-1B-Instruct-GGUF/resolve/main/Llama-3.2-1B-Instruct-Q4_K_M.gguf",
        fileName = "Llama-3.2-1B-Instruct-Q4_K_M.gguf",
        template = ChatTemplate.LLAMA3,
        recommended = true,
        stopTokens = listOf("<|eot_id|>", "<|end_of_text|>"),
        category = ModelCategory.META,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.STANDARD,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "llama3.2-3b",
        name = "Llama 3.2 3B",
        description = mapOf(
            "ES" to "Equilibrio velocidad/inteligencia ⚡",
            "EN" to "Speed/intelligence balance ⚡",
            "CN" to "速度与智能的平衡 ⚡",
            "FR" to "Équilibre vitesse/intelligence ⚡",
            "RU" to "Баланс скорости и интеллекта ⚡",
            "PT" to "Equilíbrio velocidade/inteligência ⚡"
        ),
        sizeGb = 2.02f,
        downloadUrl = "https://huggingface.co/bartowski/Llama-3.2-3B-Instruct-GGUF/resolve/main/Llama-3.2-3B-Instruct-Q4_K_M.gguf",
        fileName = "Llama-3.2-3B-Instruct-Q4_K_M.gguf",
        template = ChatTemplate.LLAMA3,
        recommended = true,
        stopTokens = listOf("<|eot_id|>", "<|end_of_text|>"),
        category = ModelCategory.META,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
    
    // ═══════════════════════════════════════════════════════════════════
    // MICROSOFT - PHI
    // ═══════════════════════════════════════════════════════════════════
    AvailableModel(
        id = "phi3.5-mini",
        name = "Phi-3.5 Mini",
        description = mapOf(
            "ES" to "Ideal para razonamiento ⚡",
            "EN" to "Ideal for reasoning ⚡",
            "CN" to "推理能力出色 ⚡",
            "FR" to "Idéal pour le raisonnement ⚡",
            "RU" to "Идеален для рассуждений ⚡",
            "PT" to "Ideal para raciocínio ⚡"
        ),
        sizeGb = 2.39f,
        downloadUrl = "https://huggingface.co/bartowski/Phi-3.5-mini-instruct-GGUF/resolve/main/Phi-3.5-mini-instruct-Q4_K_M.gguf",
        fileName = "Phi-3.5-mini-instruct-Q4_K_M.gguf",
        template = ChatTemplate.PHI3,
        recommended = true,
        stopTokens = listOf("<|end|>", "<|endoftext|>", "<|assistant|>"),
        category = ModelCategory.MICROSOFT,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
    
    // ═══════════════════════════════════════════════════════════════════
    // HUGGINGFACE - SMOLLM2
    // ═══════════════════════════════════════════════════════════════════
    AvailableModel(
        id = "smollm2-135m",
        name = "SmolLM2 135M",
        description = mapOf(
            "ES" to "El más pequeño y rápido",
            "EN" to "Smallest and fastest",
            "CN" to "最小最快",
            "FR" to "Le plus petit et rapide",
            "RU" to "Самый маленький и быстрый",
            "PT" to "O menor e mais rápido"
        ),
        sizeGb = 0.16f,
        downloadUrl = "https://huggingface.co/bartowski/SmolLM2-135M-Instruct-GGUF/resolve/main/SmolLM2-135M-Instruct-Q8_0.gguf",
        fileName = "SmolLM2-135M-Instruct-Q8_0.gguf",
        template = ChatTemplate.CHATML,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.HUGGINGFACE,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.BASIC,
        maxTokensForMemoryOps = 1024
    ),
    AvailableModel(
        id = "smollm2-360m",
        name = "SmolLM2 360M",
        description = mapOf(
            "ES" to "Muy ligero y capaz",
            "EN" to "Very light and capable",
            "CN" to "非常轻量且强大",
            "FR" to "Très léger et capable",
            "RU" to "Очень лёгкий и способный",
            "PT" to "Muito leve e capaz"
        ),
        sizeGb = 0.38f,
        downloadUrl = "https://huggingface.co/bartowski/SmolLM2-360M-Instruct-GGUF/resolve/main/SmolLM2-360M-Instruct-Q8_0.gguf",
        fileName = "SmolLM2-360M-Instruct-Q8_0.gguf",
        template = ChatTemplate.CHATML,
        recommended = false,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.HUGGINGFACE,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.BASIC,
        maxTokensForMemoryOps = 1024
    ),
    
    // ═══════════════════════════════════════════════════════════════════
    // NOUS RESEARCH - HERMES 3
    // ═══════════════════════════════════════════════════════════════════
    AvailableModel(
        id = "hermes3-3b",
        name = "Hermes 3 3B",
        description = mapOf(
            "ES" to "Conversacional avanzado ⚡",
            "EN" to "Advanced conversational ⚡",
            "CN" to "高级对话能力 ⚡",
            "FR" to "Conversationnel avancé ⚡",
            "RU" to "Продвинутый разговорный ⚡",
            "PT" to "Conversacional avançado ⚡"
        ),
        sizeGb = 2.02f,
        downloadUrl = "https://huggingface.co/bartowski/Hermes-3-Llama-3.2-3B-GGUF/resolve/main/Hermes-3-Llama-3.2-3B-Q4_K_M.gguf",
        fileName = "Hermes-3-Llama-3.2-3B-Q4_K_M.gguf",
        template = ChatTemplate.CHATML,
        recommended = true,
        stopTokens = listOf("<|im_end|>", "<|endoftext|>"),
        category = ModelCategory.NOUS,
        isNpuOptimized = false,
        capabilityLevel = ModelCapabilityLevel.ADVANCED,
        maxTokensForMemoryOps = 1024
    ),
)

/**
 * Mapa de modelos por categoría para filtrado eficiente.
 */
val MODELS_BY_CATEGORY: Map<ModelCategory, List<AvailableModel>> by lazy {
    // Runs once, on first access, under lazy's default synchronized mode, then reuses the map.
    // groupBy keeps keys in order of first appearance and keeps entries in catalog order within
    // each list. Here ALIBABA comes first with six entries (three Qwen3, then three Qwen 2.5),
    // followed by GOOGLE 2, META 2, MICROSOFT 1, HUGGINGFACE 2 and NOUS 1. A category with no
    // entries gets no key, so indexing the map with it yields null, whereas getModelsByCategory
    // returns an empty list for the same category.
    AVAILABLE_MODELS.groupBy { it.category }
}

/**
 * Obtiene un modelo por su ID.
 */
fun getLocalModelById(id: String): AvailableModel? =
    AVAILABLE_MODELS.find { it.id == id }

/**
 * Obtiene un modelo por su nombre de archivo.
 */
fun getLocalModelByFileName(fileName: String): AvailableModel? =
    AVAILABLE_MODELS.find { it.fileName == fileName }

/**
 * Obtiene todos los modelos de una categoría.
 */
fun getModelsByCategory(category: ModelCategory): List<AvailableModel> =
    AVAILABLE_MODELS.filter { it.category == category }

/**
 * Obtiene solo los modelos recomendados.
 */
fun getRecommendedModels(): List<AvailableModel> =
    AVAILABLE_MODELS.filter { it.recommended }

/**
 * Obtiene todas las categorías disponibles.
 */
fun getAvailableCategories(): List<ModelCategory> =
    AVAILABLE_MODELS.map { it.category }.distinct()

// ═══════════════════════════════════════════════════════════════════
// FUNCIONES DE FILTRADO POR CAPACIDAD DE MEMORIA
// ═══════════════════════════════════════════════════════════════════

/**
 * Obtiene modelos que pueden editar memoria.
 */
fun getMemoryEditCapableModels(): List<AvailableModel> =
    AVAILABLE_MODELS.filter { it.canEditMemory() }

/**
 * Obtiene modelos que pueden añadir memoria completa.
 */
fun getFullMemoryCapableModels(): List<AvailableModel> =
    AVAILABLE_MODELS.filter { it.canAddFullMemory() }

/**
 * Verifica si un modelo específico puede editar memoria.
 */
fun canModelEditMemory(modelId: String): Boolean =
    getLocalModelById(modelId)?.canEditMemory() ?: false

/**
 * Obtiene el nivel de capacidad de un modelo.
 * @param modelId ID del modelo
 * @return Nivel de capacidad o null si no existe
 */
fun getModelCapabilityLevel(modelId: String): ModelCapabilityLevel? =
    getLocalModelById(modelId)?.capabilityLevel
