/*
 * Looks up texts of the memory screen and legacy mode by string key and language code. getStr
 * first maps keys that already exist in UiStrings, OrionDataStrings or the Vivo menu strings to
 * those fields, and sends every other key to memoryText, which reads MEMORY_TEXTS. Each list there
 * has eight entries, one per language in the order given for ALL_LANGUAGES, and the list index
 * comes from the language's position in ALL_LANGUAGES. A key found nowhere comes back unchanged,
 * so a misspelt key appears on screen as itself.
 */
package com.aldazo.proyectoorion.ui.screens

import com.aldazo.proyectoorion.data.ALL_LANGUAGES
import com.aldazo.proyectoorion.data.getOrionDataStrings
import com.aldazo.proyectoorion.data.getStringsForLanguage
import com.aldazo.proyectoorion.vivo.VivoMenuStringsProvider

// Textos de la pantalla de memoria que no están en ninguna tabla, en el orden de ALL_LANGUAGES:
// ES, EN, CN, FR, RU, PT, DE, FA.
private val MEMORY_TEXTS = mapOf(
    "manageSaturno" to listOf("Gestionar Saturno", "Manage Saturno", "管理 Saturno", "Gérer Saturno", "Управление Saturno", "Gerir Saturno", "Saturno verwalten", "مدیریت Saturno"),
    "importSaturnoToStart" to listOf(
        "Importa un archivo de Saturno o escribe un pensamiento para empezar", "Import a Saturno file or write a thought to start",
        "导入 Saturno 文件或写下一个想法以开始", "Importez un fichier Saturno ou écrivez une pensée pour commencer",
        "Импортируйте файл Saturno или напишите мысль, чтобы начать", "Importe um arquivo do Saturno ou escreva um pensamento para começar",
        "Importiere eine Saturno-Datei oder schreibe einen Gedanken, um zu beginnen", "یک فایل Saturno وارد کنید یا برای شروع یک فکر بنویسید"),
    "locationBackup" to listOf(
        "Las copias se guardan en Descargas (.orion)", "Backups are saved to Downloads (.orion)", "备份保存在“下载”文件夹 (.orion)",
        "Les sauvegardes sont enregistrées dans Téléchargements (.orion)", "Копии сохраняются в «Загрузки» (.orion)",
        "As cópias são salvas em Downloads (.orion)", "Backups werden unter Downloads gespeichert (.orion)", "نسخه‌های پشتیبان در دانلودها ذخیره می‌شوند (.orion)"),
    // Las dos siguientes llevan "Obsidian" y "vault": VaultTabCardContent y VaultTabImportContent
    // distinguen por esas palabras el estado de Obsidian del de las copias.
    "creatingObsidian" to listOf("Creando notas de Obsidian", "Creating Obsidian notes", "正在创建 Obsidian 笔记", "Création des notes Obsidian",
        "Создание заметок Obsidian", "Criando notas do Obsidian", "Obsidian-Notizen werden erstellt", "در حال ساخت یادداشت‌های Obsidian"),
    "importObsidian" to listOf("Importar vault de Obsidian", "Import Obsidian vault", "导入 Obsidian vault", "Importer un vault Obsidian",
        "Импорт vault Obsidian", "Importar vault do Obsidian", "Obsidian-vault importieren", "وارد کردن vault از Obsidian"),
    "exportObsidian" to listOf("Exportar a Obsidian", "Export to Obsidian", "导出到 Obsidian", "Exporter vers Obsidian",
        "Экспорт в Obsidian", "Exportar para o Obsidian", "Nach Obsidian exportieren", "صدور به Obsidian"),
    "obsidianDesc" to listOf(
        "Tu memoria, Saturno y tus conversaciones como notas Markdown", "Your memory, Saturno and your conversations as Markdown notes",
        "你的记忆、Saturno 和对话，作为 Markdown 笔记", "Ta mémoire, Saturno et tes conversations en notes Markdown",
        "Твоя память, Saturno и разговоры в виде заметок Markdown", "Sua memória, Saturno e suas conversas como notas Markdown",
        "Dein Gedächtnis, Saturno und deine Gespräche als Markdown-Notizen", "حافظه، Saturno و گفتگوهایت به صورت یادداشت‌های Markdown"),
    "obsidianInfo" to listOf(
        "El .zip se guarda en Descargas: descomprímelo en tu vault. Al importar, las listas de Memoria y Saturno se añaden.",
        "The .zip is saved to Downloads: unzip it into your vault. On import, the Memory and Saturno lists are added.",
        ".zip 保存在“下载”中：解压到你的 vault。导入时会添加“记忆”和 Saturno 列表。",
        "Le .zip est enregistré dans Téléchargements : décompresse-le dans ton vault. À l'import, les listes Mémoire et Saturno sont ajoutées.",
        ".zip сохраняется в «Загрузки»: распакуй его в свой vault. При импорте добавляются списки памяти и Saturno.",
        "O .zip é salvo em Downloads: descompacte-o no seu vault. Ao importar, as listas de Memória e Saturno são adicionadas.",
        "Die .zip wird unter Downloads gespeichert: entpacke sie in deinen Vault. Beim Import werden die Listen von Gedächtnis und Saturno ergänzt.",
        "فایل .zip در دانلودها ذخیره می‌شود: آن را در vault خود باز کنید. هنگام ورود، فهرست‌های حافظه و Saturno افزوده می‌شوند."),
    "obsidianImportSuccess" to listOf("Vault de Obsidian importado", "Obsidian vault imported", "Obsidian vault 已导入", "Vault Obsidian importé",
        "Vault Obsidian импортирован", "Vault do Obsidian importado", "Obsidian-Vault importiert", "vault از Obsidian وارد شد"),
    "restoreSuccess" to listOf("Copia restaurada", "Backup restored", "备份已恢复", "Sauvegarde restaurée", "Копия восстановлена",
        "Cópia restaurada", "Backup wiederhergestellt", "نسخه پشتیبان بازیابی شد"),
    "restoreComplete" to listOf("Restauración completa", "Restore complete", "恢复完成", "Restauration terminée", "Восстановление завершено",
        "Restauração concluída", "Wiederherstellung abgeschlossen", "بازیابی کامل شد"),
    // Modo legado
    "legacyActive" to listOf("Legado activo", "Active legacy", "当前遗产", "Héritage actif", "Активное наследие", "Legado ativo", "Aktives Vermächtnis", "میراث فعال"),
    "legacyActiveDesc" to listOf(
        "En el chat, Orion habla como este legado hasta que desactives el modo.", "In the chat, Orion speaks as this legacy until you turn the mode off.",
        "在你关闭此模式之前，Orion 会在聊天中以这个遗产的身份说话。", "Dans le chat, Orion parle comme cet héritage jusqu'à ce que tu désactives le mode.",
        "В чате Orion говорит как это наследие, пока ты не выключишь режим.", "No chat, Orion fala como este legado até você desativar o modo.",
        "Im Chat spricht Orion als dieses Vermächtnis, bis du den Modus ausschaltest.", "در گفتگو، Orion به جای این میراث صحبت می‌کند تا حالت را خاموش کنی."),
    "deactivateMode" to listOf("Desactivar modo", "Turn mode off", "关闭模式", "Désactiver le mode", "Выключить режим", "Desativar modo", "Modus ausschalten", "خاموش کردن حالت"),
    "noLegacies" to listOf("No hay legados guardados", "No saved legacies", "没有保存的遗产", "Aucun héritage enregistré", "Нет сохранённых наследий",
        "Nenhum legado salvo", "Keine gespeicherten Vermächtnisse", "میراثی ذخیره نشده است")
)

/**
 * Matches langCode, uppercased, against the second element of each ALL_LANGUAGES pair, e.g. en
 * becomes EN; if EN is second, the index is 1 and manageSaturno gives Manage Saturno. An unknown
 * code gives -1, which coerceAtLeast turns into 0, the first entry.
 */
private fun memoryText(key: String, langCode: String): String {
    // A key missing from MEMORY_TEXTS returns the key text itself instead of failing.
    val texts = MEMORY_TEXTS[key] ?: return key
    // Igual que getStringsForLanguage: un código desconocido cae en español.
    return texts[ALL_LANGUAGES.indexOfFirst { it.second == langCode.uppercase() }.coerceAtLeast(0)]
}

/** Texto de la pantalla de memoria por clave; lo que ya está en UiStrings/OrionDataStrings sale de allí. */
fun getStr(key: String, langCode: String): String {
    // Both tables are fetched on every call, even when the key ends up resolved through
    // MEMORY_TEXTS; langCode picks which translations each one holds.
    val ui = getStringsForLanguage(langCode)
    val data = getOrionDataStrings(langCode)
    // Several keys are renamed on the way: importBackup reads importFile, memoryImported reads
    // memoryLoaded, saturnoLocked reads mindEncrypted, unlockWithKey reads enterKeyTitle and
    // noSaturnoData reads mindEmpty, while legacies comes from VivoMenuStringsProvider. Any other
    // key, known or not, falls through to memoryText.
    return when (key) {
        "conversations" -> data.conversationsLabel
        "images" -> data.imagesLabel
        "memories" -> ui.memories
        "exportAll" -> data.exportAll
        "exportAllDesc" -> data.exportAllDesc
        "importBackup" -> data.importFile
        "importBackupDesc" -> data.importFileDesc
        "memoryImported" -> ui.memoryLoaded
        "saturnoLocked" -> ui.mindEncrypted
        "unlockWithKey" -> ui.enterKeyTitle
        "noSaturnoData" -> ui.mindEmpty
        "legacies" -> VivoMenuStringsProvider.getStrings(langCode).legaciesSavedText
        else -> memoryText(key, langCode)
    }
}

/** Textos del modo legado en la pestaña LEGACY. */
fun getLegacyStr(key: String, langCode: String): String = memoryText(key, langCode)
