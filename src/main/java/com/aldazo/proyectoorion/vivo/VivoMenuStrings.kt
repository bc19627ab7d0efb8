package com.aldazo.proyectoorion.vivo

/**
 * Every label defaults to Spanish text, so VivoMenuStrings() needs no arguments; the other
 * languages override only the fields they change. emotiveMessage holds an embedded newline, so it
 * always renders as two lines.
 */
data class VivoMenuStrings(
    val title: String = "Modo Vivo",
    val subtitle: String = "Elige cómo quieres conectar",
    val assistantTitle: String = "Asistente de Voz",
    val assistantDesc: String = "Tu asistente personal con todos tus datos",
    val assistantHint: String = "Habla con una IA que te conoce",
    val innerVoiceTitle: String = "Tu Voz Interior",
    val innerVoiceDesc: String = "Habla contigo mismo",
    val innerVoiceHint: String = "Tu esencia, tu voz, tu ser",
    val legacyTitle: String = "Legado",
    val legacyDesc: String = "Conecta con quienes ya no están",
    val legacyHint: String = "Crea o restaura un legado",
    val back: String = "Volver",
    val badgeConfigured: String = "Configurado",
    val badgeLegaciesSaved: String = "Legados guardados",
    val emotiveMessage: String = "El modo vivo te conecta con tu esencia,\ntus recuerdos y tus seres queridos"
)
