/*
 * Maps a language code to a VivoMenuStrings bundle with the Vivo menu's labels in that language.
 * The single object holds no state, so getStrings needs no setup and can be called in any order.
 * It keeps its prefix and picks one hard-coded set of fifteen named texts. Any prefix it does not
 * list falls back to the VivoMenuStrings constructor's own defaults.
 */
package com.aldazo.proyectoorion.vivo

/**
 * Proveedor de strings del menú Vivo traducidos a 7 idiomas
 */
object VivoMenuStringsProvider {
    
    /**
     * The code is upper-cased before it is cut to two characters, so matching ignores case and any
     * region suffix. For example, "fr-CA" becomes "FR" and yields the French set, and "pt_BR"
     * yields Portuguese. An empty string gives "" and a one-letter code such as "e" gives "E";
     * neither matches any of the seven listed codes, so both fall to the no-argument
     * VivoMenuStrings(). Every call builds a new instance. To add a language, add a branch that
     * passes all fifteen named arguments; any argument left out takes the constructor default
     * instead.
     */
    fun getStrings(languageCode: String): VivoMenuStrings {
        // Solo se usan las dos primeras letras del código de idioma
        return when (languageCode.uppercase().take(2)) {
            "FR" -> VivoMenuStrings(
                title = "Mode Vivant",
                subtitle = "Choisis comment tu veux te connecter",
                voiceAssistantTitle = "Assistant Vocal",
                voiceAssistantSubtitle = "Ton assistant personnel avec toutes tes données",
                talkToAiTitle = "Parle à une IA qui te connaît",
                innerVoiceTitle = "Ta Voix Intérieure",
                talkToYourselfTitle = "Parle avec toi-même",
                essenceSubtitle = "Ton essence, ta voix, ton être",
                legacyTitle = "Héritage",
                connectWithTitle = "Connecte-toi avec ceux qui sont partis",
                createOrRestoreTitle = "Crée ou restaure un héritage",
                backText = "Retour",
                configuredText = "Configuré",
                legaciesSavedText = "Héritages sauvegardés",
                descriptionText = "Le mode vivant te connecte avec ton essence,\ntes souvenirs et tes êtres chers"
            )
            "DE" -> VivoMenuStrings(
                title = "Live-Modus",
                subtitle = "Wähle wie du dich verbinden möchtest",
                voiceAssistantTitle = "Sprachassistent",
                voiceAssistantSubtitle = "Dein persönlicher Assistent mit all deinen Daten",
                talkToAiTitle = "Sprich mit einer KI die dich kennt",
                innerVoiceTitle = "Deine innere Stimme",
                talkToYourselfTitle = "Sprich mit dir selbst",
                essenceSubtitle = "Deine Essenz, deine Stimme, dein Sein",
                legacyTitle = "Vermächtnis",
                connectWithTitle = "Verbinde dich mit denen die nicht mehr da sind",
                createOrRestoreTitle = "Erstelle oder stelle ein Vermächtnis wieder her",
                backText = "Zurück",
                configuredText = "Konfiguriert",
                legaciesSavedText = "Vermächtnisse gespeichert",
                descriptionText = "Der Live-Modus verbindet dich mit deiner Essenz,\ndeinen Erinnerungen und deinen Liebsten"
            )
            "PT" -> VivoMenuStrings(
                title = "Modo Vivo",
                subtitle = "Escolha como quer conectar",
                voiceAssistantTitle = "Assistente de Voz",
                voiceAssistantSubtitle = "Seu assistente pessoal com todos os seus dados",
                talkToAiTitle = "Fale com uma IA que te conhece",
                innerVoiceTitle = "Sua Voz Interior",
                talkToYourselfTitle = "Fale consigo mesmo",
                essenceSubtitle = "Sua essência, sua voz, seu ser",
                legacyTitle = "Legado",
                connectWithTitle = "Conecte-se com quem não está mais aqui",
                createOrRestoreTitle = "Crie ou restaure um legado",
                backText = "Voltar",
                configuredText = "Configurado",
                legaciesSavedText = "Legados salvos",
                descriptionText = "O modo vivo te conecta com sua essência,\nsuas memórias e seus entes queridos"
            )
            "RU" -> VivoMenuStrings(
                title = "Живой режим",
                subtitle = "Выбери способ подключения",
                voiceAssistantTitle = "Голосовой помощник",
                voiceAssistantSubtitle = "Твой личный помощник со всеми данными",
                talkToAiTitle = "Говори с ИИ, который тебя знает",
                innerVoiceTitle = "Твой внутренний голос",
                talkToYourselfTitle = "Поговори с собой",
                essenceSubtitle = "Твоя сущность, твой голос, твоё бытие",
                legacyTitle = "Наследие",
                connectWithTitle = "Свяжись с теми, кого больше нет",
                createOrRestoreTitle = "Создай или восстанови наследие",
                backText = "Назад",
                configuredText = "Настроено",
                legaciesSavedText = "Наследия сохранены",
                descriptionText = "Живой режим связывает тебя с твоей сущностью,\nтвоими воспоминаниями и близкими"
            )
            "CN" -> VivoMenuStrings(
                title = "活体模式",
                subtitle = "选择你想要的连接方式",
                voiceAssistantTitle = "语音助手",
                voiceAssistantSubtitle = "拥有你所有数据的个人助手",
                talkToAiTitle = "与了解你的AI交谈",
                innerVoiceTitle = "你的内心声音",
                talkToYourselfTitle = "与自己对话",
                essenceSubtitle = "你的本质，你的声音，你的存在",
                legacyTitle = "遗产",
                connectWithTitle = "与已故之人连接",
                createOrRestoreTitle = "创建或恢复遗产",
                backText = "返回",
                configuredText = "已配置",
                legaciesSavedText = "已保存遗产",
                descriptionText = "活体模式将你与你的本质、\n你的记忆和你所爱的人连接"
            )
            "FA" -> VivoMenuStrings(
                title = "\u062d\u0627\u0644\u062a \u0632\u0646\u062f\u0647",
                subtitle = "\u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f \u0686\u06af\u0648\u0646\u0647 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u062f \u0645\u062a\u0635\u0644 \u0634\u0648\u06cc\u062f",
                voiceAssistantTitle = "\u062f\u0633\u062a\u06cc\u0627\u0631 \u0635\u0648\u062a\u06cc",
                voiceAssistantSubtitle = "\u062f\u0633\u062a\u06cc\u0627\u0631 \u0634\u062e\u0635\u06cc \u0634\u0645\u0627 \u0628\u0627 \u062a\u0645\u0627\u0645 \u062f\u0627\u062f\u0647\u200c\u0647\u0627\u06cc\u062a\u0627\u0646",
                talkToAiTitle = "\u0628\u0627 \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06cc \u06a9\u0647 \u0634\u0645\u0627 \u0631\u0627 \u0645\u06cc\u200c\u0634\u0646\u0627\u0633\u062f \u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f",
                innerVoiceTitle = "\u0635\u062f\u0627\u06cc \u062f\u0631\u0648\u0646\u06cc \u0634\u0645\u0627",
                talkToYourselfTitle = "\u0628\u0627 \u062e\u0648\u062f\u062a\u0627\u0646 \u0635\u062d\u0628\u062a \u06a9\u0646\u06cc\u062f",
                essenceSubtitle = "\u062c\u0648\u0647\u0631 \u0634\u0645\u0627\u060c \u0635\u062f\u0627\u06cc \u0634\u0645\u0627\u060c \u0648\u062c\u0648\u062f \u0634\u0645\u0627",
                legacyTitle = "\u0645\u06cc\u0631\u0627\u062b",
                connectWithTitle = "\u0628\u0627 \u06a9\u0633\u0627\u0646\u06cc \u06a9\u0647 \u062f\u06cc\u06af\u0631 \u0646\u06cc\u0633\u062a\u0646\u062f \u0627\u0631\u062a\u0628\u0627\u0637 \u0628\u0631\u0642\u0631\u0627\u0631 \u06a9\u0646\u06cc\u062f",
                createOrRestoreTitle = "\u0645\u06cc\u0631\u0627\u062b \u0627\u06cc\u062c\u0627\u062f \u06cc\u0627 \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u06a9\u0646\u06cc\u062f",
                backText = "\u0628\u0627\u0632\u06af\u0634\u062a",
                configuredText = "\u067e\u06cc\u06a9\u0631\u0628\u0646\u062f\u06cc \u0634\u062f\u0647",
                legaciesSavedText = "\u0645\u06cc\u0631\u0627\u062b\u200c\u0647\u0627 \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f",
                descriptionText = "\u062d\u0627\u0644\u062a \u0632\u0646\u062f\u0647 \u0634\u0645\u0627 \u0631\u0627 \u0628\u0627 \u062c\u0648\u0647\u0631\u062a\u0627\u0646\u060c\n\u062e\u0627\u0637\u0631\u0627\u062a\u062a\u0627\u0646 \u0648 \u0639\u0632\u06cc\u0632\u0627\u0646\u062a\u0627\u0646 \u0645\u062a\u0635\u0644 \u0645\u06cc\u200c\u06a9\u0646\u062f"
            )
            "EN" -> VivoMenuStrings(
                title = "Live Mode",
                subtitle = "Choose how you want to connect",
                voiceAssistantTitle = "Voice Assistant",
                voiceAssistantSubtitle = "Your personal assistant with all your data",
                talkToAiTitle = "Talk to an AI that knows you",
                innerVoiceTitle = "Your Inner Voice",
                talkToYourselfTitle = "Talk to yourself",
                essenceSubtitle = "Your essence, your voice, your being",
                legacyTitle = "Legacy",
                connectWithTitle = "Connect with those who are gone",
                createOrRestoreTitle = "Create or restore a legacy",
                backText = "Back",
                configuredText = "Configured",
                legaciesSavedText = "Legacies saved",
                descriptionText = "Live mode connects you with your essence,\nyour memories and your loved ones"
            )
            else -> VivoMenuStrings() // Default
        }
    }
}
