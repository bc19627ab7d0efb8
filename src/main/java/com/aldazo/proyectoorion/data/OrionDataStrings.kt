package com.aldazo.proyectoorion.data

/**
 * 🌐 Orion Data Strings (Multilingual)
 * Strings for the Orion Data screen in one language, identified by langCode
 */
data class OrionDataStrings(
    val langCode: String,
    
    // Header
    val title: String,
    val subtitle: String,
    
    // Sections
    val sectionData: String,
    val sectionDanger: String,
    
    // Buttons
    val btnExport: String,
    val btnExportDesc: String,
    val btnImport: String,
    val btnImportDesc: String,
    val btnDeleteAll: String,
    val btnDeleteAllDesc: String,
    
    // Status
    val statusExporting: String,
    val statusImporting: String,
    val statusDeleting: String,
    
    // Messages
    val msgExportSuccess: String,
    val msgImportSuccess: String,
    val msgDeleteSuccess: String,
    val msgError: String,
    val msgInvalidFile: String,
    val msgPermissionNeeded: String,
    
    // Import dialog
    val dialogImportTitle: String,
    val dialogImportMerge: String,
    val dialogImportReplace: String,
    val dialogImportMergeDesc: String,
    val dialogImportReplaceDesc: String,
    
    // Delete dialog
    val dialogDeleteTitle: String,
    val dialogDeleteMessage: String,
    val dialogDeleteConfirm: String,
    val dialogCancel: String,
    
    // Stats
    val statsConversations: String,
    val statsImages: String,
    val statsMemories: String,
    val statsSaturno: String,
    val statsYes: String,
    val statsNo: String,
    
    // Info
    val infoTitle: String,
    val infoDesc: String,
    val infoPortable: String
)
