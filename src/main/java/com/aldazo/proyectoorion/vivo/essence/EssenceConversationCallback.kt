/*
 * Listener for a live conversation session: state changes, transcripts with a source and a final
 * flag, agent replies, connection and disconnection, and errors.
 */
package com.aldazo.proyectoorion.vivo.essence

interface EssenceConversationCallback {
    fun onStateChanged(state: EssenceConversationEngine.ConvoState)
    fun onTranscript(source: String, text: String, isFinal: Boolean)
    fun onAgentResponse(text: String)
    fun onError(error: String)
    fun onConnected(conversationId: String)
    fun onDisconnected(reason: String)
}
