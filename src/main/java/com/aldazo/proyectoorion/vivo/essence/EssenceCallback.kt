/*
 * Declares the events a voice-essence engine reports to its listener: recording start, progress
 * and stop, processing messages, the linguistic analysis result, voice cloning, profile load or
 * deletion, and errors.
 */
package com.aldazo.proyectoorion.vivo.essence

/**
 * Interfaz para callbacks del motor de esencia
 */
interface EssenceCallback {
    fun onRecordingStarted()
    fun onRecordingStopped(totalSeconds: Int)
    fun onRecordingProgress(seconds: Int, targetSeconds: Int)
    fun onProcessingStarted(message: String)
    fun onAnalysisComplete(patterns: VoiceEssenceEngine.LinguisticProfile)
    fun onVoiceCloned(voiceId: String, voiceName: String)
    fun onProfileLoaded(profile: VoiceEssenceEngine.EssenceProfile)
    fun onProfileDeleted()
    fun onError(error: String)
}
