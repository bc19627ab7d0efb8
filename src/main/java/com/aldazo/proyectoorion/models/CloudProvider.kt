package com.aldazo.proyectoorion.models

import androidx.compose.ui.graphics.Color
import com.aldazo.proyectoorion.R

/**
 * Proveedores de IA en la nube: nombre, color de acento, icono, página donde se obtiene la API key
 * y URL base de su API.
 */
enum class CloudProvider(
    val displayName: String,
    val color: Color,
    val icon: Int,
    val apiKeyUrl: String,
    val baseUrl: String
) {
    OPENAI("OpenAI", Color(0xFF10A37F), R.drawable.ic_provider_openai,
        "https://platform.openai.com/api-keys", "https://api.openai.com/v1"),
    CLAUDE("Claude", Color(0xFFD97757), R.drawable.ic_provider_claude,
        "https://console.anthropic.com/settings/keys", "https://api.anthropic.com/v1"),
    GEMINI("Gemini", Color(0xFF4285F4), R.drawable.ic_provider_gemini,
        "https://aistudio.google.com/app/apikey", "https://generativelanguage.googleapis.com/v1beta"),
    DEEPSEEK("DeepSeek", Color(0xFF4D6BFE), R.drawable.ic_provider_deepseek,
        "https://platform.deepseek.com/api_keys", "https://api.deepseek.com/v1"),
    KIMI("Kimi", Color(0xFF9B8CFF), R.drawable.ic_provider_kimi,
        "https://platform.moonshot.ai/console/api-keys", "https://api.moonshot.ai/v1"),
    QWEN("Qwen", Color(0xFF615CED), R.drawable.ic_provider_qwen,
        "https://modelstudio.console.alibabacloud.com/?tab=model#/api-key", "https://dashscope-intl.aliyuncs.com/compatible-mode/v1");

    /** Catálogo de modelos del proveedor; el primero es el modelo por defecto. */
    val models: List<CloudModel> get() = CLOUD_MODELS.getValue(this)
}
