package io.elevenlabs

/**
 * Stand-in for the ElevenLabs Android SDK (not served here): a tool the agent may ask the client
 * to run; `ConversationConfig.clientTools` maps tool names to them. Returns the tool's result text.
 */
fun interface ClientTool {
    suspend fun execute(parameters: Map<String, Any>): String?
}
