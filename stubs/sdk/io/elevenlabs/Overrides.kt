package io.elevenlabs

/**
 * Stand-in for the ElevenLabs Android SDK (io.elevenlabs:elevenlabs-android), which no registry
 * here serves: the per-conversation overrides that `ConversationConfig.overrides` carries.
 */
class Overrides
