/*
 * Reports a restore's outcome: either Success with what was restored, or Error with a message.
 */
package com.aldazo.proyectoorion.data

/** Outcome of a restore operation. */
sealed class RestoreResult {
    /**
     * Each field defaults to zero or false, so callers set only what they restored.
     */
    data class Success(
        val conversationsRestored: Int = 0,
        val imagesRestored: Int = 0,
        val memoriesRestored: Int = 0,
        val saturnoRestored: Boolean = false,
        val legaciesRestored: Int = 0
    ) : RestoreResult()

    data class Error(val message: String) : RestoreResult()
}
