package com.aldazo.proyectoorion.data

data class OrionDataStrings(
    val langCode: String,
    // Card title & section
    val myData: String,
    val exportImportDelete: String,
    // Card info
    val orionFileTitle: String,
    val dangerZone: String,
    // Export button
    val exportAll: String,
    val exportAllDesc: String,
    // Import button
    val importFile: String,
    val importFileDesc: String,
    // Delete button
    val deleteAll: String,
    val deleteAllDesc: String,
    // Status messages
    val exporting: String,
    val importing: String,
    val deleting: String,
    val exportSuccess: String,  // "Guardado en Descargas: %s" (filename)
    val importSuccess: String,  // "Importado: %d conversaciones, %d memorias"
    val deleteSuccess: String,
    val errorMessage: String,   // "Error: %s"
    val invalidFormat: String,
    val permissionRequired: String,
    // Import dialog
    val importDialogTitle: String,
    val mergeOption: String,
    val replaceOption: String,
    val mergeDesc: String,
    val replaceDesc: String,
    // Delete dialog
    val deleteConfirmTitle: String,
    val deleteConfirmMessage: String,
    val deleteConfirm: String,
    val deleteCancel: String,
    // Stats labels
    val conversationsLabel: String,
    val imagesLabel: String,
    val memoriesLabel: String,
    val saturnoLabel: String,
    // Yes/No
    val yes: String,
    val no: String,
    // Info
    val orionFileExplainShort: String,
    val orionFileExplainLong: String,
    val orionFileExplainShare: String
)

// ─────────────────────────────────────────────────────────────────────────────
// SPANISH (ES)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_ES = OrionDataStrings(
    langCode               = "ES",
    myData                 = "Mis datos",
    exportImportDelete     = "Exportar, importar o borrar todo",
    orionFileTitle         = "Archivo .orion",
    dangerZone             = "Zona de peligro",
    exportAll              = "Exportar todo",
    exportAllDesc          = "Guarda conversaciones, memoria y Saturno en un archivo .orion",
    importFile             = "Importar",
    importFileDesc         = "Restaura datos desde un archivo .orion",
    deleteAll              = "Borrar todo",
    deleteAllDesc          = "Elimina todas las conversaciones, memoria y Saturno",
    exporting              = "Exportando...",
    importing              = "Importando...",
    deleting               = "Borrando...",
    exportSuccess          = "✓ Guardado en Descargas: %s",
    importSuccess          = "✓ Importado: %d conversaciones, %d memorias",
    deleteSuccess          = "✓ Todos los datos han sido borrados",
    errorMessage           = "Error: %s",
    invalidFormat          = "Archivo .orion inválido",
    permissionRequired     = "Se necesitan permisos de almacenamiento",
    importDialogTitle      = "¿Cómo importar?",
    mergeOption            = "Combinar",
    replaceOption          = "Reemplazar",
    mergeDesc              = "Añade los datos nuevos sin borrar los actuales",
    replaceDesc            = "Borra todo y usa solo los datos del archivo",
    deleteConfirmTitle     = "¿Borrar todo?",
    deleteConfirmMessage   = "Esta acción eliminará permanentemente todas tus conversaciones, memoria y Saturno. No se puede deshacer.",
    deleteConfirm          = "Sí, borrar todo",
    deleteCancel           = "Cancelar",
    conversationsLabel     = "Conversaciones",
    imagesLabel            = "Imágenes",
    memoriesLabel          = "Memorias",
    saturnoLabel           = "Saturno",
    yes                    = "Sí",
    no                     = "No",
    orionFileExplainShort  = "¿Qué es un archivo .orion?",
    orionFileExplainLong   = "Es un archivo portable que contiene TODO: tus conversaciones, imágenes, memoria y Saturno.",
    orionFileExplainShare  = "Puedes compartirlo con otros usuarios de Orion o usarlo como backup."
)

// ─────────────────────────────────────────────────────────────────────────────
// ENGLISH (EN)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_EN = OrionDataStrings(
    langCode               = "EN",
    myData                 = "My data",
    exportImportDelete     = "Export, import or delete all",
    orionFileTitle         = ".orion file",
    dangerZone             = "Danger zone",
    exportAll              = "Export all",
    exportAllDesc          = "Saves conversations, memory and Saturno to a .orion file",
    importFile             = "Import",
    importFileDesc         = "Restore data from a .orion file",
    deleteAll              = "Delete all",
    deleteAllDesc          = "Deletes all conversations, memory and Saturno",
    exporting              = "Exporting...",
    importing              = "Importing...",
    deleting               = "Deleting...",
    exportSuccess          = "✓ Saved to Downloads: %s",
    importSuccess          = "✓ Imported: %d conversations, %d memories",
    deleteSuccess          = "✓ All data has been deleted",
    errorMessage           = "Error: %s",
    invalidFormat          = "Invalid .orion file",
    permissionRequired     = "Storage permissions required",
    importDialogTitle      = "How to import?",
    mergeOption            = "Merge",
    replaceOption          = "Replace",
    mergeDesc              = "Adds new data without deleting current data",
    replaceDesc            = "Deletes everything and uses only the file data",
    deleteConfirmTitle     = "Delete all?",
    deleteConfirmMessage   = "This will permanently delete all your conversations, memory and Saturno. This cannot be undone.",
    deleteConfirm          = "Yes, delete all",
    deleteCancel           = "Cancel",
    conversationsLabel     = "Conversations",
    imagesLabel            = "Images",
    memoriesLabel          = "Memories",
    saturnoLabel           = "Saturno",
    yes                    = "Yes",
    no                     = "No",
    orionFileExplainShort  = "What is a .orion file?",
    orionFileExplainLong   = "It's a portable file that contains EVERYTHING: your conversations, images, memory and Saturno.",
    orionFileExplainShare  = "You can share it with other Orion users or use it as a backup."
)

// ─────────────────────────────────────────────────────────────────────────────
// CHINESE (CN)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_CN = OrionDataStrings(
    langCode               = "CN",
    myData                 = "我的数据",
    exportImportDelete     = "导出、导入或删除所有",
    orionFileTitle         = ".orion 文件",
    dangerZone             = "危险区域",
    exportAll              = "导出全部",
    exportAllDesc          = "将对话、记忆和土星保存到.orion文件",
    importFile             = "导入",
    importFileDesc         = "从.orion文件恢复数据",
    deleteAll              = "删除全部",
    deleteAllDesc          = "删除所有对话、记忆和土星",
    exporting              = "导出中...",
    importing              = "导入中...",
    deleting               = "删除中...",
    exportSuccess          = "✓ 已保存到下载: %s",
    importSuccess          = "✓ 已导入: %d 对话, %d 记忆",
    deleteSuccess          = "✓ 所有数据已删除",
    errorMessage           = "错误: %s",
    invalidFormat          = "无效的.orion文件",
    permissionRequired     = "需要存储权限",
    importDialogTitle      = "如何导入?",
    mergeOption            = "合并",
    replaceOption          = "替换",
    mergeDesc              = "添加新数据而不删除当前数据",
    deleteConfirmTitle     = "删除全部?",
    deleteConfirmMessage   = "这将永久删除所有对话、记忆和土星。此操作无法撤消。",
    deleteConfirm          = "是的，删除全部",
    deleteCancel           = "取消",
    conversationsLabel     = "对话",
    imagesLabel            = "图片",
    memoriesLabel          = "记忆",
    saturnoLabel           = "土星",
    yes                    = "是",
    no                     = "否",
    orionFileExplainShort  = "什么是.orion文件?",
    orionFileExplainLong   = "这是一个包含所有内容的便携文件：对话、图片、记忆和土星。",
    orionFileExplainShare  = "您可以与其他Orion用户分享或用作备份。",
    replaceDesc            = "删除所有内容并仅使用文件数据"
)

// ─────────────────────────────────────────────────────────────────────────────
// FRENCH (FR)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_FR = OrionDataStrings(
    langCode               = "FR",
    myData                 = "Mes données",
    exportImportDelete     = "Exporter, importer ou tout supprimer",
    orionFileTitle         = "Fichier .orion",
    dangerZone             = "Zone dangereuse",
    exportAll              = "Tout exporter",
    exportAllDesc          = "Enregistre les conversations, la mémoire et Saturno dans un fichier .orion",
    importFile             = "Importer",
    importFileDesc         = "Restaurer les données depuis un fichier .orion",
    deleteAll              = "Tout supprimer",
    deleteAllDesc          = "Supprime toutes les conversations, la mémoire et Saturno",
    exporting              = "Export en cours...",
    importing              = "Import en cours...",
    deleting               = "Suppression...",
    exportSuccess          = "✓ Enregistré dans Téléchargements: %s",
    importSuccess          = "✓ Importé: %d conversations, %d mémoires",
    deleteSuccess          = "✓ Toutes les données ont été supprimées",
    errorMessage           = "Erreur: %s",
    invalidFormat          = "Fichier .orion invalide",
    permissionRequired     = "Permissions de stockage requises",
    importDialogTitle      = "Comment importer?",
    mergeOption            = "Fusionner",
    replaceOption          = "Remplacer",
    mergeDesc              = "Ajoute les nouvelles données sans supprimer les actuelles",
    replaceDesc            = "Supprime tout et utilise uniquement les données du fichier",
    deleteConfirmTitle     = "Tout supprimer?",
    deleteConfirmMessage   = "Cela supprimera définitivement toutes vos conversations, mémoire et Saturno. Cette action est irréversible.",
    deleteConfirm          = "Oui, tout supprimer",
    deleteCancel           = "Annuler",
    conversationsLabel     = "Conversations",
    imagesLabel            = "Images",
    memoriesLabel          = "Mémoires",
    saturnoLabel           = "Saturno",
    yes                    = "Oui",
    no                     = "Non",
    orionFileExplainShort  = "Qu'est-ce qu'un fichier .orion?",
    orionFileExplainLong   = "C'est un fichier portable qui contient TOUT: vos conversations, images, mémoire et Saturno.",
    orionFileExplainShare  = "Vous pouvez le partager avec d'autres utilisateurs d'Orion ou l'utiliser comme sauvegarde."
)

// ─────────────────────────────────────────────────────────────────────────────
// PORTUGUESE (PT)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_PT = OrionDataStrings(
    langCode               = "PT",
    myData                 = "Meus dados",
    exportImportDelete     = "Exportar, importar ou excluir tudo",
    orionFileTitle         = "Arquivo .orion",
    dangerZone             = "Zona de perigo",
    exportAll              = "Exportar tudo",
    exportAllDesc          = "Salva conversas, memória e Saturno em um arquivo .orion",
    importFile             = "Importar",
    importFileDesc         = "Restaurar dados de um arquivo .orion",
    deleteAll              = "Excluir tudo",
    deleteAllDesc          = "Exclui todas as conversas, memória e Saturno",
    exporting              = "Exportando...",
    importing              = "Importando...",
    deleting               = "Excluindo...",
    exportSuccess          = "✓ Salvo em Downloads: %s",
    importSuccess          = "✓ Importado: %d conversas, %d memórias",
    deleteSuccess          = "✓ Todos os dados foram excluídos",
    errorMessage           = "Erro: %s",
    invalidFormat          = "Arquivo .orion inválido",
    permissionRequired     = "Permissões de armazenamento necessárias",
    importDialogTitle      = "Como importar?",
    mergeOption            = "Mesclar",
    replaceOption          = "Substituir",
    mergeDesc              = "Adiciona novos dados sem excluir os atuais",
    replaceDesc            = "Exclui tudo e usa apenas os dados do arquivo",
    deleteConfirmTitle     = "Excluir tudo?",
    deleteConfirmMessage   = "Isso excluirá permanentemente todas as suas conversas, memória e Saturno. Isso não pode ser desfeito.",
    deleteConfirm          = "Sim, excluir tudo",
    deleteCancel           = "Cancelar",
    conversationsLabel     = "Conversas",
    imagesLabel            = "Imagens",
    memoriesLabel          = "Memórias",
    saturnoLabel           = "Saturno",
    yes                    = "Sim",
    no                     = "Não",
    orionFileExplainShort  = "O que é um arquivo .orion?",
    orionFileExplainLong   = "É um arquivo portátil que contém TUDO: suas conversas, imagens, memória e Saturno.",
    orionFileExplainShare  = "Você pode compartilhá-lo com outros usuários do Orion ou usá-lo como backup."
)

// ─────────────────────────────────────────────────────────────────────────────
// RUSSIAN (RU)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_RU = OrionDataStrings(
    langCode               = "RU",
    myData                 = "Мои данные",
    exportImportDelete     = "Экспортировать, импортировать или удалить всё",
    orionFileTitle         = "Файл .orion",
    dangerZone             = "Опасная зона",
    exportAll              = "Экспортировать всё",
    exportAllDesc          = "Сохраняет разговоры, память и Сатурно в файл .orion",
    importFile             = "Импортировать",
    importFileDesc         = "Восстановить данные из файла .orion",
    deleteAll              = "Удалить всё",
    deleteAllDesc          = "Удаляет все разговоры, память и Сатурно",
    exporting              = "Экспорт...",
    importing              = "Импорт...",
    deleting               = "Удаление...",
    exportSuccess          = "✓ Сохранено в Загрузки: %s",
    importSuccess          = "✓ Импортировано: %d разговоров, %d воспоминаний",
    deleteSuccess          = "✓ Все данные были удалены",
    errorMessage           = "Ошибка: %s",
    invalidFormat          = "Недействительный файл .orion",
    permissionRequired     = "Требуются разрешения на хранение",
    importDialogTitle      = "Как импортировать?",
    mergeOption            = "Объединить",
    replaceOption          = "Заменить",
    mergeDesc              = "Добавляет новые данные без удаления текущих",
    replaceDesc            = "Удаляет всё и использует только данные файла",
    deleteConfirmTitle     = "Удалить всё?",
    deleteConfirmMessage   = "Это навсегда удалит все ваши разговоры, память и Сатурно. Это действие нельзя отменить.",
    deleteConfirm          = "Да, удалить всё",
    deleteCancel           = "Отмена",
    conversationsLabel     = "Разговоры",
    imagesLabel            = "Изображения",
    memoriesLabel          = "Воспоминания",
    saturnoLabel           = "Сатурно",
    yes                    = "Да",
    no                     = "Нет",
    orionFileExplainShort  = "Что такое файл .orion?",
    orionFileExplainLong   = "Это портативный файл, содержащий ВСЁ: ваши разговоры, изображения, память и Сатурно.",
    orionFileExplainShare  = "Вы можете поделиться им с другими пользователями Orion или использовать как резервную копию."
)

// ─────────────────────────────────────────────────────────────────────────────
// GERMAN (DE)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_DE = OrionDataStrings(
    langCode               = "DE",
    myData                 = "Meine Daten",
    exportImportDelete     = "Exportieren, importieren oder alles löschen",
    orionFileTitle         = ".orion Datei",
    dangerZone             = "Gefahrenzone",
    exportAll              = "Alles exportieren",
    exportAllDesc          = "Speichert Gespräche, Speicher und Saturno in einer .orion Datei",
    importFile             = "Importieren",
    importFileDesc         = "Daten aus einer .orion Datei wiederherstellen",
    deleteAll              = "Alles löschen",
    deleteAllDesc          = "Löscht alle Gespräche, Speicher und Saturno",
    exporting              = "Exportiere...",
    importing              = "Importiere...",
    deleting               = "Lösche...",
    exportSuccess          = "✓ Gespeichert in Downloads: %s",
    importSuccess          = "✓ Importiert: %d Gespräche, %d Erinnerungen",
    deleteSuccess          = "✓ Alle Daten wurden gelöscht",
    errorMessage           = "Fehler: %s",
    invalidFormat          = "Ungültige .orion Datei",
    permissionRequired     = "Speicherberechtigungen erforderlich",
    importDialogTitle      = "Wie importieren?",
    mergeOption            = "Zusammenführen",
    replaceOption          = "Ersetzen",
    mergeDesc              = "Fügt neue Daten hinzu ohne aktuelle zu löschen",
    replaceDesc            = "Löscht alles und verwendet nur die Dateidaten",
    deleteConfirmTitle     = "Alles löschen?",
    deleteConfirmMessage   = "Dies wird alle Gespräche, Speicher und Saturno dauerhaft löschen. Dies kann nicht rückgängig gemacht werden.",
    deleteConfirm          = "Ja, alles löschen",
    deleteCancel           = "Abbrechen",
    conversationsLabel     = "Gespräche",
    imagesLabel            = "Bilder",
    memoriesLabel          = "Erinnerungen",
    saturnoLabel           = "Saturno",
    yes                    = "Ja",
    no                     = "Nein",
    orionFileExplainShort  = "Was ist eine .orion Datei?",
    orionFileExplainLong   = "Es ist eine portable Datei, die ALLES enthält: Gespräche, Bilder, Speicher und Saturno.",
    orionFileExplainShare  = "Du kannst sie mit anderen Orion-Nutzern teilen oder als Backup verwenden."
)

// ─────────────────────────────────────────────────────────────────────────────
// PERSIAN (FA)
// ─────────────────────────────────────────────────────────────────────────────
val ORION_DATA_FA = OrionDataStrings(
    langCode               = "FA",
    myData                 = "داده‌های من",
    exportImportDelete     = "صادر کردن، وارد کردن یا حذف همه",
    orionFileTitle         = "فایل .orion",
    dangerZone             = "منطقه خطر",
    exportAll              = "صادر کردن همه",
    exportAllDesc          = "مکالمات، حافظه و ساتورنو را در فایل .orion ذخیره می‌کند",
    importFile             = "وارد کردن",
    importFileDesc         = "بازیابی داده‌ها از فایل .orion",
    deleteAll              = "حذف همه",
    deleteAllDesc          = "همه مکالمات، حافظه و ساتورنو را حذف می‌کند",
    exporting              = "صادر کردن...",
    importing              = "وارد کردن...",
    deleting               = "حذف...",
    exportSuccess          = "✓ در دانلودها ذخیره شد: %s",
    importSuccess          = "✓ وارد شد: %d مکالمه، %d خاطره",
    deleteSuccess          = "✓ همه داده‌ها حذف شدند",
    errorMessage           = "خطا: %s",
    invalidFormat          = "فایل .orion نامعتبر",
    permissionRequired     = "مجوزهای ذخیره‌سازی لازم است",
    importDialogTitle      = "چگونه وارد کنیم؟",
    mergeOption            = "ادغام",
    replaceOption          = "جایگزین",
    mergeDesc              = "داده‌های جدید را بدون حذف فعلی اضافه می‌کند",
    replaceDesc            = "همه را حذف و فقط داده‌های فایل را استفاده می‌کند",
    deleteConfirmTitle     = "همه حذف شود؟",
    deleteConfirmMessage   = "این کار همه مکالمات، حافظه و ساتورنو را برای همیشه حذف می‌کند. قابل بازگشت نیست.",
    deleteConfirm          = "بله، همه را حذف کن",
    deleteCancel           = "لغو",
    conversationsLabel     = "مکالمات",
    imagesLabel            = "تصاویر",
    memoriesLabel          = "خاطرات",
    saturnoLabel           = "ساتورنو",
    yes                    = "بله",
    no                     = "خیر",
    orionFileExplainShort  = "فایل .orion چیست؟",
    orionFileExplainLong   = "یک فایل قابل حمل است که همه چیز را دارد: مکالمات، تصاویر، حافظه و ساتورنو.",
    orionFileExplainShare  = "می‌توانید با کاربران دیگر Orion به اشتراک بگذارید یا به عنوان پشتیبان استفاده کنید."
)

// ─────────────────────────────────────────────────────────────────────────────
// Language selector function
// ─────────────────────────────────────────────────────────────────────────────
fun getOrionDataStrings(langCode: String): OrionDataStrings {
    // The code is uppercased before matching, so "es", "Es" and "ES" all select the same table.
    // Any unmatched input, including an empty string or a region-style tag such as "zh" or
    // "en-US", falls through to the Spanish table rather than failing, so callers never get null
    // and never see an exception here. The Chinese table is keyed "CN", not "ZH", so a caller
    // passing a standard ISO 639 language code for Chinese gets Spanish. Adding a language means
    // adding both a new table and a branch here; a table without a branch is never returned.
    return when (langCode.uppercase()) {
        "ES" -> ORION_DATA_ES
        "EN" -> ORION_DATA_EN
        "CN" -> ORION_DATA_CN
        "FR" -> ORION_DATA_FR
        "PT" -> ORION_DATA_PT
        "RU" -> ORION_DATA_RU
        "DE" -> ORION_DATA_DE
        "FA" -> ORION_DATA_FA
        else -> ORION_DATA_ES  // Default to Spanish
    }
}
