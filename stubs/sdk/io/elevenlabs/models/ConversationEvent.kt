package io.elevenlabs.models

/**
 * Stand-in for the ElevenLabs Android SDK (not served here): the events of a conversation; only
 * the client tool call that `ConversationConfig.onUnhandledClientToolCall` receives.
 */
sealed class ConversationEvent {
    data class ClientToolCall(
        val toolName: String,
        val toolCallId: String,
        val parameters: Map<String, Any>,
        val expectsResponse: Boolean = true
    ) : ConversationEvent()
}
