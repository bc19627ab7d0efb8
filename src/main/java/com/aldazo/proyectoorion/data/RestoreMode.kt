package com.aldazo.proyectoorion.data

/**
 * Restore mode for imports.
 */
enum class RestoreMode {
    /**
     * MERGE adds imported data alongside what already exists.
     */
    MERGE,
    /**
     * REPLACE keeps only the imported data.
     */
    REPLACE
}
