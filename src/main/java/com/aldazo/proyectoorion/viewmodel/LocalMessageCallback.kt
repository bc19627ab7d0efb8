/*
 * Receives streamed tokens from the local engine and collects them in the view model's shared
 * currentResponse buffer. After each token it rewrites the placeholder entries at responseIndex in
 * messages and chatResponseIndex in chatMessages with the cleaned text. onComplete and onError
 * write the last text to both lists and complete the result deferred, which tells the waiting
 * caller that generation is over. The callback reads the whole buffer, so any text already in it
 * counts as part of this response.
 */
package com.aldazo.proyectoorion.viewmodel

import com.aldazo.proyectoorion.ai.LLMCallback
import com.aldazo.proyectoorion.data.ChatMessage
import com.aldazo.proyectoorion.models.AvailableModel

import kotlinx.coroutines.CompletableDeferred

/**
 * Streaming callback used for local-model inference. Handles per-model stop
 * tokens, updates the live UI message list and chat message list in place, and
 * completes [result] when generation ends.
 */
internal class LocalMessageCallback(
    private val model: AvailableModel,
    private val viewModel: BrainViewModel,
    private val responseIndex: Int,
    private val chatResponseIndex: Int,
    private val result: CompletableDeferred<String>
) : LLMCallback {

    override fun onToken(token: String) {
        // Stop tokens are searched for in the text gathered so far, not in the incoming token, so
        // a stop token is noticed one call after it was appended. The token that triggers the
        // check is dropped.
        for (stopToken in model.stopTokens) {
            if (viewModel.currentResponse.toString().contains(stopToken)) {
                // Every occurrence of that stop token is removed and surrounding whitespace
                // trimmed, so "Hola <stop>" becomes "Hola".
                val trimmed = viewModel.currentResponse.toString().replace(stopToken, "").trim()
                viewModel.currentResponse.clear()
                viewModel.currentResponse.append(trimmed)
                // The lists are not updated here, so they keep the cleaned text from the previous
                // token until a later callback rewrites them.
                viewModel.localEngine?.stopGeneration()
                return
            }
        }

        viewModel.currentResponse.append(token)
        val displayText = viewModel.cleanModelResponse(viewModel.currentResponse.toString())
        // The index guards skip the write, instead of throwing, when a list has shrunk below the
        // stored position.
        if (responseIndex < viewModel.messages.size) {
            viewModel.messages[responseIndex] = displayText to false
        }
        if (chatResponseIndex < viewModel.chatMessages.size) {
            viewModel.chatMessages[chatResponseIndex] = ChatMessage.aiText(displayText)
        }
    }

    override fun onComplete() {
        val finalResponse = viewModel.cleanModelResponse(viewModel.currentResponse.toString())
        if (responseIndex < viewModel.messages.size) {
            viewModel.messages[responseIndex] = finalResponse to false
        }
        if (chatResponseIndex < viewModel.chatMessages.size) {
            viewModel.chatMessages[chatResponseIndex] = ChatMessage.aiText(finalResponse)
        }
        result.complete(finalResponse)
    }

    override fun onError(error: String) {
        val partialResponse = viewModel.currentResponse.toString()
        val finalMsg = if (partialResponse.isNotEmpty()) {
            viewModel.cleanModelResponse(partialResponse)
        } else {
            "Error: $error"
        }
        if (responseIndex < viewModel.messages.size) {
            viewModel.messages[responseIndex] = finalMsg to false
        }
        if (chatResponseIndex < viewModel.chatMessages.size) {
            viewModel.chatMessages[chatResponseIndex] = ChatMessage.aiText(finalMsg)
        }
        // The deferred receives the raw, uncleaned partial text, which is empty when nothing was
        // generated, while the lists show the error message instead.
        result.complete(partialResponse)
    }
}
