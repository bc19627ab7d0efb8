package io.elevenlabs

import io.elevenlabs.models.ConversationEvent

/**
 * Configuration for creating and managing a conversation.
 *
 * @property agentId The public agent ID for accessing public agents.
 * @property conversationToken The conversation token for accessing private agents.
 * @property userId Optional user ID for tracking conversations
 * @property textOnly Whether to force text-only mode (no audio).
 * @property audioInputSampleRate Audio capture sample rate in Hz. Defaults to 48000.
 * @property overrides Optional overrides for agent settings
 * @property customLlmExtraBody Optional additional body parameters for custom LLM
 * @property dynamicVariables Optional dynamic variables for the conversation
 * @property clientTools Map of tool names to their implementations
 * @property onConnect Callback when connected to the conversation with conversation ID
 * @property onMessage Callback for conversation messages (message payload and source)
 * @property onModeChange Callback when the conversation mode changes
 * @property onStatusChange Callback when the connection status changes
 * @property onCanSendFeedbackChange Callback when the ability to send feedback changes
 * @property onUnhandledClientToolCall Callback when a client tool call is not found in clientTools
 * @property onVadScore Callback for VAD scores.
 */
data class ConversationConfig(
    val agentId: String? = null,
    val conversationToken: String? = null,
    val userId: String? = null,
    val textOnly: Boolean = false,
    val audioInputSampleRate: Int = 48000,
    val overrides: Overrides? = null,
    val customLlmExtraBody: Map<String, Any>? = null,
    val dynamicVariables: Map<String, Any>? = null,
    val clientTools: Map<String, ClientTool> = emptyMap(),
    val onConnect: ((conversationId: String) -> Unit)? = null,
    val onMessage: ((message: String, source: String) -> Unit)? = null,
    val onModeChange: ((mode: String) -> Unit)? = null,
    val onStatusChange: ((status: String) -> Unit)? = null,
    val onCanSendFeedbackChange: ((canSendFeedback: Boolean) -> Unit)? = null,
    val onUnhandledClientToolCall: ((toolCall: ConversationEvent.ClientToolCall) -> Unit)? = null,
    val onVadScore: ((vadScore: Float) -> Unit)? = null
) {
    /**
     * Validation runs in init, so an invalid config throws IllegalArgumentException at
     * construction and copy() with bad values throws too.
     */
    init {
        // Identifiers are optional, but when given they must not be blank
        if (agentId != null && agentId.isBlank()) {
            // Both agentId and conversationToken may be null together. This block does not require
            // either one to be set.
            throw IllegalArgumentException("agentId cannot be blank")
        }
        // Null means the token is absent, which is allowed here. Only an empty or whitespace-only
        // token is rejected, so "" cannot pass as a present token.
        if (conversationToken != null && conversationToken.isBlank()) {
            throw IllegalArgumentException("conversationToken cannot be blank")
        }
        // Any rate outside this fixed set is rejected when the config is built, before any audio
        // capture starts. For example, 32000 throws even though it is a common rate.
        if (audioInputSampleRate !in setOf(8000, 16000, 22050, 44100, 48000)) {
            throw IllegalArgumentException("audioInputSampleRate must be a standard sample rate (8000, 16000, 22050, 44100, 48000 Hz)")
        }
    }

    /**
     * Whether this configuration is for a private agent.
     */
    fun isPrivateAgent(): Boolean = conversationToken != null
}
