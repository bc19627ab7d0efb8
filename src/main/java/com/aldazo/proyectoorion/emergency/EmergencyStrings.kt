/*
 * Holds the emergency screen's texts as one EmergencyStrings instance per language and picks one
 * from the app's language code. Every field is required, so adding a field means filling it in all
 * eight instances. getEmergencyStrings maps ES, CN, FR, RU, PT, DE and FA to their tables. Any
 * other code, EN included, gets English.
 */
package com.aldazo.proyectoorion.emergency

/** Textos de la pantalla de emergencia, uno por idioma de la app. */
data class EmergencyStrings(
    val title: String,
    val activate: String,
    val deactivate: String,
    val stopped: String,
    val peers: String,
    val contacts: String,
    val noMessages: String,
    val messagePlaceholder: String,
    val encryptedLabel: String,
    val selectRecipient: String,
    val to: String
)

/**
 * "to" is shown before the contact's name with one space between them, and messagePlaceholder is
 * the hint in the message field.
 */
val EMERGENCY_ES = EmergencyStrings(
    title = "🚨 MALLA DE EMERGENCIA",
    activate = "Activar malla",
    deactivate = "Desactivar",
    stopped = "Malla desactivada",
    peers = "Dispositivos conectados",
    contacts = "Contactos (toca para escribir en privado)",
    noMessages = "Aún no hay mensajes",
    messagePlaceholder = "Mensaje para todos los cercanos...",
    encryptedLabel = "Privado (cifrado)",
    selectRecipient = "Elige un destinatario",
    to = "Para:"
)

/**
 * Also the fallback for any language code not listed below.
 */
val EMERGENCY_EN = EmergencyStrings(
    title = "🚨 EMERGENCY MESH",
    activate = "Activate mesh",
    deactivate = "Deactivate",
    stopped = "Mesh is off",
    peers = "Connected devices",
    contacts = "Contacts (tap to write privately)",
    noMessages = "No messages yet",
    messagePlaceholder = "Message to everyone nearby...",
    encryptedLabel = "Private (encrypted)",
    selectRecipient = "Select a recipient",
    to = "To:"
)

/**
 * Chosen by the app code "CN", not by a locale tag.
 */
val EMERGENCY_CN = EmergencyStrings(
    title = "🚨 紧急网状网络",
    activate = "启动网络",
    deactivate = "停用",
    stopped = "网络已关闭",
    peers = "已连接设备",
    contacts = "联系人（点击私信）",
    noMessages = "暂无消息",
    messagePlaceholder = "发给附近所有人的消息...",
    encryptedLabel = "私密（加密）",
    selectRecipient = "请选择收件人",
    to = "发给："
)

/**
 * The French "to" label already has a space before its colon, and the chip adds one more before
 * the name.
 */
val EMERGENCY_FR = EmergencyStrings(
    title = "🚨 MAILLAGE D'URGENCE",
    activate = "Activer le maillage",
    deactivate = "Désactiver",
    stopped = "Maillage désactivé",
    peers = "Appareils connectés",
    contacts = "Contacts (touchez pour écrire en privé)",
    noMessages = "Aucun message pour l'instant",
    messagePlaceholder = "Message pour tous à proximité...",
    encryptedLabel = "Privé (chiffré)",
    selectRecipient = "Choisissez un destinataire",
    to = "À :"
)

val EMERGENCY_RU = EmergencyStrings(
    title = "🚨 ЭКСТРЕННАЯ СЕТЬ",
    activate = "Включить сеть",
    deactivate = "Отключить",
    stopped = "Сеть выключена",
    peers = "Подключённые устройства",
    contacts = "Контакты (нажмите, чтобы написать лично)",
    noMessages = "Сообщений пока нет",
    messagePlaceholder = "Сообщение всем поблизости...",
    encryptedLabel = "Личное (зашифровано)",
    selectRecipient = "Выберите получателя",
    to = "Кому:"
)

val EMERGENCY_PT = EmergencyStrings(
    title = "🚨 MALHA DE EMERGÊNCIA",
    activate = "Ativar malha",
    deactivate = "Desativar",
    stopped = "Malha desativada",
    peers = "Dispositivos conectados",
    contacts = "Contatos (toque para escrever em privado)",
    noMessages = "Ainda não há mensagens",
    messagePlaceholder = "Mensagem para todos por perto...",
    encryptedLabel = "Privado (cifrado)",
    selectRecipient = "Escolha um destinatário",
    to = "Para:"
)

val EMERGENCY_DE = EmergencyStrings(
    title = "🚨 NOTFALL-MESH",
    activate = "Mesh aktivieren",
    deactivate = "Deaktivieren",
    stopped = "Mesh ist aus",
    peers = "Verbundene Geräte",
    contacts = "Kontakte (tippen, um privat zu schreiben)",
    noMessages = "Noch keine Nachrichten",
    messagePlaceholder = "Nachricht an alle in der Nähe...",
    encryptedLabel = "Privat (verschlüsselt)",
    selectRecipient = "Empfänger wählen",
    to = "An:"
)

val EMERGENCY_FA = EmergencyStrings(
    title = "🚨 شبکه اضطراری",
    activate = "فعال‌سازی شبکه",
    deactivate = "غیرفعال‌سازی",
    stopped = "شبکه خاموش است",
    peers = "دستگاه‌های متصل",
    contacts = "مخاطبان (برای پیام خصوصی لمس کنید)",
    noMessages = "هنوز پیامی نیست",
    messagePlaceholder = "پیام برای همه افراد نزدیک...",
    encryptedLabel = "خصوصی (رمزگذاری‌شده)",
    selectRecipient = "گیرنده را انتخاب کنید",
    to = "به:"
)

/**
 * Codes must match exactly and in upper case. For example, "es" falls through to English rather
 * than Spanish.
 */
fun getEmergencyStrings(langCode: String): EmergencyStrings = when (langCode) {
    "ES" -> EMERGENCY_ES
    "CN" -> EMERGENCY_CN
    "FR" -> EMERGENCY_FR
    "RU" -> EMERGENCY_RU
    "PT" -> EMERGENCY_PT
    "DE" -> EMERGENCY_DE
    "FA" -> EMERGENCY_FA
    else -> EMERGENCY_EN
}
