/*
 * Writes and restores three kinds of export: a full .orion JSON file, a Saturno-only JSON file,
 * and an Obsidian zip. It works over DataManager (memory string and conversation folders),
 * AIPrivateMemory, and the legacies array in the "orion_legacy" prefs. Every export goes through
 * writeDownload, which turns exceptions into BackupResult.Error. Imports read a content Uri and
 * return RestoreResult. In MERGE mode, existing data is kept and only missing entries are added:
 * memories are compared by trimmed text, Saturno entries by "texto", legacies by "id", and
 * conversations by folder name.
 */
package com.aldazo.proyectoorion.data

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Base64
import com.aldazo.proyectoorion.ui.screens.ImportResultData
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Resultado de una exportación: el archivo escrito en Descargas, o el error. */
sealed class BackupResult {
    /**
     * Carries the written file so the caller can show where the export went.
     */
    data class Success(val file: File) : BackupResult()
    data class Error(val message: String) : BackupResult()
}

/**
 * Copias de seguridad de O.R.I.O.N.
 *
 * Archivo .orion (JSON): { "orion_backup": 1, "created", "memory": {"memorias": [...]},
 * "saturno": {v3} | null, "conversations_root", "conversations": [{ "id", "files": {ruta: base64} }],
 * "legacies": [...] }. Las conversaciones se guardan como los archivos de su carpeta
 * (conversation.json y, con imágenes, attachments/).
 *
 * Vault de Obsidian (.zip): Orion/Memoria.md, Orion/Saturno/{Pensamientos,Reflexiones,Linaje,Preguntas}.md
 * y Orion/Conversaciones/<id>.md; al importar se leen las listas "- " de Memoria.md y Pensamientos.md.
 */
class OrionBackupManager(private val context: Context, private val dataManager: DataManager) {

    /**
     * The getter below looks up the language on every access, so messages follow the current app
     * language and default to "ES".
     */
    private val saturno = AIPrivateMemory(context)
    private val texts get() = getOrionDataStrings(dataManager.getLanguage() ?: "ES")
    /**
     * Legacies are one JSON array string under "legacies". Backup and restore read and write that
     * whole string.
     */
    private val legacyPrefs get() = context.getSharedPreferences("orion_legacy", Context.MODE_PRIVATE)
    private val conversationsRoot get() = dataManager.conversationsFolder()

    /**
     * Locale.US keeps the digits ASCII. The stamp has one-second resolution, so two exports of the
     * same kind in the same second get the same name, and the later one replaces the earlier.
     */
    private fun stamp() = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())

    // Escribe en la carpeta pública de Descargas.
    private fun writeDownload(name: String, write: (java.io.OutputStream) -> Unit): BackupResult = try {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val file = File(dir, name)
        // use closes the stream even when write throws, and the exception then becomes a
        // BackupResult.Error.
        file.outputStream().use(write)
        BackupResult.Success(file)
    } catch (e: Exception) {
        // errorMessage is a format string that receives the exception message, or the exception's
        // class name when there is no message.
        BackupResult.Error(texts.errorMessage.format(e.message ?: e.javaClass.simpleName))
    }

    /**
     * A null stream is turned into an IOException, so callers' catch blocks treat an unreadable
     * Uri like bad input.
     */
    private fun readUri(uri: Uri): InputStream =
        context.contentResolver.openInputStream(uri) ?: throw java.io.IOException(uri.toString())

    // ── listas de memoria ───────────────────────────────────────────────

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    /**
     * Null or unparsable memory JSON, or a missing "memorias" array, gives an empty list.
     */
    private fun memorias(memoryJson: String?): List<String> =
        try { JSONObject(memoryJson ?: "{}").optJSONArray("memorias").strings() } catch (e: Exception) { emptyList() }

    /** Guarda las memorias del usuario: REPLACE usa solo [incoming]; MERGE añade las que faltan. Devuelve cuántas entraron. */
    private fun storeMemorias(incoming: List<String>, mode: RestoreMode): Int {
        // In REPLACE mode the comparison starts from nothing, so the stored list ends up being
        // only the cleaned incoming entries.
        val current = if (mode == RestoreMode.REPLACE) emptyList() else memorias(dataManager.cargarMemoria())
        // Example: current ["a"] and incoming [" a ", "b", "b", ""] give added ["b"], a stored
        // list ["a", "b"], and a return value of 1. Stored entries are not trimmed before the
        // comparison.
        val added = incoming.map { it.trim() }.filter { it.isNotEmpty() }.distinct().filter { it !in current }
        // Writes a fresh object that holds only "memorias", so any other keys in the previous
        // memory JSON are dropped.
        dataManager.guardarMemoria(JSONObject().put("memorias", JSONArray(current + added)).toString())
        return added.size
    }

    // Une dos memorias de Saturno v3: cada lista recibe las entradas que aún no tiene.
    private fun mergeSaturno(current: JSONObject, incoming: JSONObject): JSONObject {
        fun merge(parent: JSONObject?, into: JSONObject, key: String) {
            // If the incoming object or list is missing, nothing is merged for that key.
            val from = parent?.optJSONArray(key) ?: return
            val target = into.optJSONArray(key) ?: JSONArray().also { into.put(key, it) }
            // Una entrada es la misma si tiene el mismo texto, aunque su fecha sea otra.
            fun key(item: Any) = if (item is JSONObject) item.optString("texto") else item.toString()
            // New keys are added to seen as they go in, so duplicates inside the incoming list
            // also collapse. Example: target [{"texto":"x"}] and incoming
            // [{"texto":"x","fecha":2},"y","y"] add only "y", once.
            val seen = (0 until target.length()).map { key(target.get(it)) }.toMutableSet()
            for (i in 0 until from.length()) if (seen.add(key(from.get(i)))) target.put(from.get(i))
        }
        // Mutates current in place and returns that same object.
        merge(incoming, current, "pensamientos")
        merge(incoming, current, "reflexiones")
        // The nested lists under "identidad" and "usuario" are merged key by key. A section
        // missing from current is created, even if the incoming side has nothing for it.
        for ((section, keys) in listOf("identidad" to listOf("linaje", "estilo", "preguntas_heredadas"), "usuario" to listOf("datos", "preferencias"))) {
            val into = current.optJSONObject(section) ?: JSONObject().also { current.put(section, it) }
            keys.forEach { merge(incoming.optJSONObject(section), into, it) }
        }
        return current
    }

    // ── exportar ────────────────────────────────────────────────────────

    /** Exporta todo a orion_backup_<fecha>.orion en Descargas; sin [includeImages] quedan fuera los adjuntos. */
    fun createBackup(memoryJson: String, includeImages: Boolean): BackupResult {
        val root = conversationsRoot
        val conversations = JSONArray()
        (root.listFiles() ?: emptyArray()).filter { it.isDirectory }.forEach { dir ->
            val files = JSONObject()
            // Without images, only conversation.json files are included. File paths relative to
            // the conversation folder, such as attachments/<name>, become keys whose values are
            // single-line Base64.
            dir.walkTopDown().filter { it.isFile && (includeImages || it.name == "conversation.json") }.forEach {
                files.put(it.relativeTo(dir).path, Base64.encodeToString(it.readBytes(), Base64.NO_WRAP))
            }
            conversations.put(JSONObject().put("id", dir.name).put("files", files))
        }
        // memoryJson must be a valid JSON object string. It is parsed here, outside
        // writeDownload's try, so a bad string throws out of createBackup instead of producing
        // BackupResult.Error. Putting null for "saturno" leaves the key out, and restore reads a
        // missing key as no Saturno. conversations_root is stored so restore can rewrite
        // attachment paths.
        val backup = JSONObject()
            .put("orion_backup", 1)
            .put("created", System.currentTimeMillis())
            .put("memory", JSONObject(memoryJson))
            .put("saturno", if (saturno.existeMemoria()) saturno.leerMemoria()?.let { JSONObject(it) } else null)
            .put("conversations_root", root.absolutePath)
            .put("conversations", conversations)
            .put("legacies", JSONArray(legacyPrefs.getString("legacies", "[]")))
        // The whole backup, attachments included, is held in memory as one string before it is
        // written.
        return writeDownload("orion_backup_${stamp()}.orion") { it.write(backup.toString().toByteArray()) }
    }

    /** Exporta solo la memoria de Saturno (JSON v3) a Descargas. */
    fun exportSaturno(): BackupResult {
        // The error text for an empty Saturno comes from the general strings table, not from the
        // data strings.
        val json = (if (saturno.existeMemoria()) saturno.leerMemoria() else null)
            ?: return BackupResult.Error(getStringsForLanguage(dataManager.getLanguage() ?: "ES").mindEmpty)
        return writeDownload("saturno_${stamp()}.json") { it.write(json.toByteArray()) }
    }

    /** Vault de Obsidian: notas Markdown de la memoria, de Saturno y de cada conversación, en un zip. */
    fun exportObsidianVault(memoryJson: String): BackupResult {
        // Newlines become spaces, so each entry stays on a single "- " line that readObsidianVault
        // can read back.
        fun bullets(items: List<String>) = items.joinToString("") { "- ${it.replace('\n', ' ')}\n" }
        // linkedMapOf keeps insertion order, so the zip lists these notes first and then the
        // conversations.
        val notes = linkedMapOf(
            "Orion/Memoria.md" to "# Memoria\n\n" + bullets(memorias(memoryJson)),
            "Orion/Saturno/Pensamientos.md" to "# Pensamientos\n\n" + bullets(saturno.obtenerPensamientos().map { it.first }),
            "Orion/Saturno/Reflexiones.md" to "# Reflexiones\n\n" + bullets(saturno.obtenerReflexiones().map { it.first }),
            "Orion/Saturno/Linaje.md" to "# Linaje\n\n" + bullets(saturno.obtenerLinaje().map { it.first }),
            "Orion/Saturno/Preguntas.md" to "# Preguntas\n\n" + bullets(saturno.obtenerPreguntasHeredadas().map { it.first })
        )
        dataManager.getConversationPreviews().forEach { preview ->
            val data = dataManager.loadConversation(preview.id) ?: return@forEach
            // The heading is the preview title (at most 40 characters, possibly empty).
            // Attachments are not exported, only message text.
            notes["Orion/Conversaciones/${preview.id}.md"] = "# ${preview.title}\n\n" +
                data.messages.joinToString("\n") { (text, isUser) -> "**${if (isUser) "Usuario" else "Orion"}:** $text\n" }
        }
        return writeDownload("orion_obsidian_${stamp()}.zip") { out ->
            ZipOutputStream(out).use { zip ->
                notes.forEach { (path, text) -> zip.putNextEntry(ZipEntry(path)); zip.write(text.toByteArray()); zip.closeEntry() }
            }
        }
    }

    // ── importar ────────────────────────────────────────────────────────

    /** Restaura un .orion: memoria, Saturno, conversaciones (con sus imágenes) y legados. */
    fun restoreBackup(uri: Uri, mode: RestoreMode): RestoreResult {
        // Requires the "orion_backup" key. A read or parse failure, or a missing key, returns
        // invalidFormat before anything has changed.
        val backup = try {
            JSONObject(readUri(uri).bufferedReader().use { it.readText() }).takeIf { it.has("orion_backup") }
        } catch (e: Exception) { null } ?: return RestoreResult.Error(texts.invalidFormat)
        return try {
            // The steps run in order and nothing is rolled back. If a later step throws, what was
            // already written stays, and the result is Error.
            val memories = storeMemorias(backup.optJSONObject("memory")?.optJSONArray("memorias").strings(), mode)

            val incomingSaturno = backup.optJSONObject("saturno")
            if (incomingSaturno != null) {
                // Merging happens only in MERGE mode with an existing memory. Otherwise, or when
                // reading returns null, the incoming object replaces Saturno entirely.
                val current = if (mode == RestoreMode.MERGE && saturno.existeMemoria()) saturno.leerMemoria() else null
                saturno.guardarMemoria((current?.let { mergeSaturno(JSONObject(it), incomingSaturno) } ?: incomingSaturno).toString())
            } else if (mode == RestoreMode.REPLACE) saturno.borrarMemoria()

            val root = conversationsRoot
            // REPLACE deletes every conversation folder, attachments included, before copying.
            if (mode == RestoreMode.REPLACE) root.deleteRecursively()
            // Without the key the old root equals the current one, so the path replacement below
            // changes nothing.
            val oldRoot = backup.optString("conversations_root", root.absolutePath)
            var conversations = 0
            var images = 0
            val list = backup.optJSONArray("conversations") ?: JSONArray()
            for (i in 0 until list.length()) {
                val conv = list.getJSONObject(i)
                val dir = File(root, conv.getString("id"))
                // An id that already has a folder is skipped whole, and its files in the backup
                // are ignored.
                if (dir.exists()) continue
                val files = conv.getJSONObject("files")
                files.keys().forEach { path ->
                    val target = File(dir, path).also { it.parentFile?.mkdirs() }
                    // Every file other than conversation.json is written as raw bytes and counted
                    // as an image, whatever its type.
                    val bytes = Base64.decode(files.getString(path), Base64.NO_WRAP)
                    // Las rutas de los adjuntos apuntan a la carpeta de conversaciones de quien hizo la copia.
                    if (path == "conversation.json") target.writeText(String(bytes).replace(oldRoot, root.absolutePath))
                    else { target.writeBytes(bytes); images++ }
                }
                // Counts only conversations whose folders were created here.
                conversations++
            }

            val incomingLegacies = backup.optJSONArray("legacies") ?: JSONArray()
            // REPLACE starts from an empty list; MERGE keeps the stored legacies first.
            val legacies = if (mode == RestoreMode.REPLACE) JSONArray() else JSONArray(legacyPrefs.getString("legacies", "[]"))
            val ids = (0 until legacies.length()).map { legacies.getJSONObject(it).optString("id") }.toMutableSet()
            var legaciesAdded = 0
            for (i in 0 until incomingLegacies.length()) {
                val legacy = incomingLegacies.getJSONObject(i)
                // An incoming legacy whose id is already present is skipped. Legacies without an
                // id share the key "", so only the first of them is added.
                if (ids.add(legacy.optString("id"))) { legacies.put(legacy); legaciesAdded++ }
            }
            // commit writes synchronously, so the legacies are on disk before the result is
            // returned.
            legacyPrefs.edit().putString("legacies", legacies.toString()).commit()

            // saturnoRestored is true whenever the backup carried Saturno data, even if merging
            // added no entry.
            RestoreResult.Success(conversations, images, memories, incomingSaturno != null, legaciesAdded)
        } catch (e: Exception) {
            RestoreResult.Error(texts.errorMessage.format(e.message ?: e.javaClass.simpleName))
        }
    }

    /** Lee las listas de un vault: "- " de Memoria.md → memorias, de Saturno/Pensamientos.md → pensamientos; solo las que faltan. */
    private fun readObsidianVault(input: InputStream, knownMemories: List<String>, knownThoughts: List<String>): ImportResultData {
        val memories = mutableListOf<String>()
        val thoughts = mutableListOf<String>()
        var notes = 0
        // use closes the zip stream, and with it the input stream passed in.
        ZipInputStream(input).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Every .md entry counts toward notes, including conversations and other Saturno
                // notes, but only two of them are read.
                if (entry.isDirectory || !entry.name.endsWith(".md")) continue
                notes++
                val target = when {
                    // endsWith matches under any folder prefix, so a vault nested as
                    // "X/Orion/Memoria.md" is read too, and lines from several matching files are
                    // combined.
                    entry.name.endsWith("Memoria.md") -> memories
                    entry.name.endsWith("Saturno/Pensamientos.md") -> thoughts
                    else -> continue
                }
                // readBytes reads only the current entry. A line counts only if it starts with "-
                // " exactly, with no indentation.
                zip.readBytes().toString(Charsets.UTF_8).lines()
                    .filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }.filter { it.isNotEmpty() }
                    .forEach { if (it !in target) target.add(it) }
            }
        }
        // An archive with no .md entry is reported as invalid format.
        if (notes == 0) return ImportResultData(false, texts.invalidFormat)
        return ImportResultData(true, "", memories.filter { it !in knownMemories }, thoughts.filter { it !in knownThoughts }, notes)
    }

    /** Importa un vault de Obsidian (zip): REPLACE sustituye memorias y pensamientos, MERGE añade los nuevos. */
    fun importFromObsidian(uri: Uri, mode: RestoreMode): RestoreResult {
        val replace = mode == RestoreMode.REPLACE
        val data = try {
            readUri(uri).use {
                // In REPLACE mode the known lists are empty, so everything read counts as new.
                readObsidianVault(it, if (replace) emptyList() else memorias(dataManager.cargarMemoria()),
                    if (replace) emptyList() else saturno.obtenerPensamientos().map { p -> p.first })
            }
        } catch (e: Exception) { ImportResultData(false, texts.invalidFormat) }
        // Reading happens before any store is touched, so a bad vault changes nothing.
        if (!data.success) return RestoreResult.Error(data.message)
        val memories = storeMemorias(data.newMemoriesList, mode)
        // Thoughts are cleared only when the vault brings some and a Saturno memory exists to
        // read. Otherwise REPLACE keeps the existing thoughts.
        if (replace && data.newThoughtsList.isNotEmpty()) {
            saturno.leerMemoria()?.let { saturno.guardarMemoria(JSONObject(it).put("pensamientos", JSONArray()).toString()) }
        }
        // Each imported thought is added with tipo "obsidian".
        data.newThoughtsList.forEach { saturno.agregarPensamiento(it, tipo = "obsidian") }
        return RestoreResult.Success(memoriesRestored = memories, saturnoRestored = data.newThoughtsList.isNotEmpty())
    }

    /** Importa memorias del usuario de un JSON {"memorias": [...]} (o de la "memory" de un .orion). */
    fun importUserMemory(uri: Uri, mode: RestoreMode): RestoreResult {
        // Accepts either a plain {"memorias": [...]} object or a whole .orion file through its
        // "memory" object. A missing array returns Error before anything is written.
        val incoming = try {
            val json = JSONObject(readUri(uri).bufferedReader().use { it.readText() })
            (json.optJSONObject("memory") ?: json).getJSONArray("memorias").strings()
        } catch (e: Exception) { return RestoreResult.Error(texts.invalidFormat) }
        return RestoreResult.Success(memoriesRestored = storeMemorias(incoming, mode))
    }

    // ── datos guardados ─────────────────────────────────────────────────

    fun getStats(): DataStats = DataStats(
        conversationCount = dataManager.getConversationPreviews().size,
        imageCount = conversationsRoot.walkTopDown().count { it.isFile && it.parentFile?.name == "attachments" },
        memoryCount = memorias(dataManager.cargarMemoria()).size,
        hasSaturno = saturno.existeMemoria()
    )

    /** Borra conversaciones, memoria del usuario y Saturno (los legados se quedan). */
    fun deleteAll() {
        // Legacies in "orion_legacy" are kept. User memory is reset to an empty list instead of
        // being removed.
        conversationsRoot.deleteRecursively()
        dataManager.guardarMemoria(JSONObject().put("memorias", JSONArray()).toString())
        saturno.borrarMemoria()
    }
}
