package io.elevenlabs

/**
 * Stand-in for the ElevenLabs Android SDK (io.elevenlabs:elevenlabs-android), which no registry
 * here serves: the per-conversation overrides that `ConversationConfig.overrides` carries.
 */
data class Overrides(
    val agent: AgentOverrides? = null,
    val tts: TtsOverrides? = null
)

data class AgentOverrides(
    val prompt: String? = null,
    val firstMessage: String? = null,
    val language: String? = null
)

data class TtsOverrides(val voiceId: String? = null)
