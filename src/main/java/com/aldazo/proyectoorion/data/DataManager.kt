/*
 * Keeps small settings in the private SharedPreferences file "orion_data" under fixed names or
 * names built from the provider. Each conversation is stored as a conversation.json file in its
 * own folder under filesDir/conversations. saveConversation and loadConversation mirror each other
 * and tie attachments to messages by their index in the list. getConversationPreviews builds the
 * history list by loading every folder again. Preference writes use apply(), so a later read in
 * the same process sees the new value at once while the write to disk happens in the background.
 */
package com.aldazo.proyectoorion.data

import android.content.Context
import com.aldazo.proyectoorion.models.CloudProvider
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** Everything the app keeps on the device: language, API keys, memory, conversations. */
class DataManager(private val context: Context) {
    private val prefs = context.getSharedPreferences("orion_data", Context.MODE_PRIVATE)

    /**
     * Returns null until saveLanguage has run; callers such as OrionBackupManager fall back to
     * "ES" in that case.
     */
    fun getLanguage(): String? = prefs.getString("language", null)

    fun saveLanguage(code: String) {
        prefs.edit().putString("language", code).apply()
    }

    // ── API keys and chosen models ──

    fun getApiKey(provider: CloudProvider): String? = prefs.getString("api_key_${provider.name}", null)

    /**
     * The entry name comes from the enum constant's name, so each provider has its own key, and
     * renaming a constant loses access to the key saved under the old name.
     */
    fun saveApiKey(provider: CloudProvider, key: String) {
        prefs.edit().putString("api_key_${provider.name}", key).apply()
    }

    /**
     * Follows the same per-provider naming as the API key, with the prefix "model_".
     */
    fun getSelectedModelId(provider: CloudProvider): String? = prefs.getString("model_${provider.name}", null)

    fun saveSelectedModelId(provider: CloudProvider, modelId: String) {
        prefs.edit().putString("model_${provider.name}", modelId).apply()
    }

    // ── user memory (JSON {"memorias": [...]}) ──

    fun guardarMemoria(json: String) {
        // Stores the string as given and never checks it. Readers in OrionBackupManager treat
        // unparsable text as an empty memory list.
        prefs.edit().putString("user_memory", json).apply()
    }

    fun cargarMemoria(): String? = prefs.getString("user_memory", null)

    // ── conversations: files/conversations/<id>/conversation.json (+ attachments/) ──

    private val conversationsDir get() = File(context.filesDir, "conversations")

    /**
     * Creates the folder if needed, then overwrites the whole file. Each save resets "timestamp"
     * to now, and previews sort by that value.
     */
    fun saveConversation(id: String, data: ConversationData) {
        val dir = File(conversationsDir, id).apply { mkdirs() }
        val messages = JSONArray()
        // Attachments are looked up by the message's position, so the indices in data.attachments
        // must match the order of data.messages. A message with no entry is written with an empty
        // array.
        data.messages.forEachIndexed { i, (text, isUser) ->
            val attachments = JSONArray()
            data.attachments[i]?.forEach {
                attachments.put(JSONObject().put("fileName", it.fileName).put("mimeType", it.mimeType)
                    .put("localPath", it.localPath).put("size", it.size))
            }
            messages.put(JSONObject().put("text", text).put("isUser", isUser).put("attachments", attachments))
        }
        File(dir, "conversation.json").writeText(
            JSONObject().put("id", id).put("timestamp", System.currentTimeMillis()).put("messages", messages).toString()
        )
    }

    /**
     * Any failure (missing folder or file, malformed JSON, missing "text" or "isUser") returns
     * null instead of throwing. Only messages that have at least one attachment get a map entry,
     * and a missing "size" reads as 0.
     */
    fun loadConversation(id: String): ConversationData? = try {
        val messages = JSONObject(File(File(conversationsDir, id), "conversation.json").readText()).getJSONArray("messages")
        val attachments = mutableMapOf<Int, List<AttachmentInfo>>()
        val pairs = (0 until messages.length()).map { i ->
            val m = messages.getJSONObject(i)
            val atts = m.optJSONArray("attachments") ?: JSONArray()
            if (atts.length() > 0) attachments[i] = (0 until atts.length()).map { j ->
                atts.getJSONObject(j).let { AttachmentInfo(it.getString("fileName"), it.getString("mimeType"), it.getString("localPath"), it.optLong("size")) }
            }
            m.getString("text") to m.getBoolean("isUser")
        }
        ConversationData(pairs, attachments)
    } catch (e: Exception) { null }

    /** Conversaciones guardadas, la más reciente primero; el título es el primer mensaje del usuario. */
    fun getConversationPreviews(): List<ConversationPreview> =
        (conversationsDir.listFiles() ?: emptyArray()).mapNotNull { dir ->
            val data = loadConversation(dir.name) ?: return@mapNotNull null
            // Reads the file a second time because ConversationData does not carry the timestamp.
            // A missing timestamp gives 0, which sorts that conversation last. Folders that fail
            // to load were already skipped above.
            val timestamp = JSONObject(File(dir, "conversation.json").readText()).optLong("timestamp")
            // The title is cut to 40 characters and is empty when no message is from the user. The
            // image flag is true if any attachment's MIME type starts with "image/".
            ConversationPreview(
                dir.name,
                data.messages.firstOrNull { it.second }?.first?.take(40) ?: "",
                timestamp,
                data.attachments.values.flatten().any { it.mimeType.startsWith("image/") }
            )
        }.sortedByDescending { it.timestamp }

    // ── backups ──

    /** Carpeta de todas las conversaciones: las copias .orion la guardan y restauran entera. */
    fun conversationsFolder(): File = conversationsDir

    // ── ElevenLabs key (legacy; also the vivo dialogs') ──

    fun getElevenLabsKey(): String? = prefs.getString("elevenlabs_api_key", null)

    fun saveElevenLabsKey(key: String) {
        prefs.edit().putString("elevenlabs_api_key", key).apply()
    }

    // ── Vivo: optional ElevenLabs agent id ──

    fun getElevenLabsAgentId(): String? = prefs.getString("elevenlabs_agent_id", null)?.takeIf { it.isNotBlank() }

    /**
     * The getter treats a blank stored value as null, so saving an empty or blank id works the
     * same as clearing it.
     */
    fun saveElevenLabsAgentId(agentId: String) {
        prefs.edit().putString("elevenlabs_agent_id", agentId).apply()
    }
}
