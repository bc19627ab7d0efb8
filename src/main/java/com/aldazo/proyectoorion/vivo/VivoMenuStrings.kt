package com.aldazo.proyectoorion.vivo

/**
 * Every label defaults to Spanish text, so VivoMenuStrings() needs no arguments; the other
 * languages override only the fields they change. descriptionText holds an embedded newline, so it
 * always renders as two lines.
 */
data class VivoMenuStrings(
    val title: String = "Modo Vivo",
    val subtitle: String = "Elige cómo quieres conectar",
    val voiceAssistantTitle: String = "Asistente de Voz",
    val voiceAssistantSubtitle: String = "Tu asistente personal con todos tus datos",
    val talkToAiTitle: String = "Habla con una IA que te conoce",
    val innerVoiceTitle: String = "Tu Voz Interior",
    val talkToYourselfTitle: String = "Habla contigo mismo",
    val essenceSubtitle: String = "Tu esencia, tu voz, tu ser",
    val legacyTitle: String = "Legado",
    val connectWithTitle: String = "Conecta con quienes ya no están",
    val createOrRestoreTitle: String = "Crea o restaura un legado",
    val backText: String = "Volver",
    val configuredText: String = "Configurado",
    val legaciesSavedText: String = "Legados guardados",
    val descriptionText: String = "El modo vivo te conecta con tu esencia,\ntus recuerdos y tus seres queridos"
)
