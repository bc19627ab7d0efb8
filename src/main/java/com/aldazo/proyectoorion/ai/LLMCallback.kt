/*
 * Callback receiving streamed text tokens, a completion signal, and error messages.
 */
package com.aldazo.proyectoorion.ai

interface LLMCallback {
    fun onToken(token: String)
    fun onComplete()
    fun onError(error: String)
}
