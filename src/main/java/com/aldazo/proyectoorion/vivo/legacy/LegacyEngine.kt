/*
 * Keeps the list of legacy profiles as one JSON array string in private shared preferences and
 * mirrors it in a StateFlow, so every write goes through saveLegacies, which stores the array and
 * then publishes it. Each change first rereads the stored array, replaces or drops entries by id,
 * saves the whole list and then reports to the callback. Profiles are converted to and from JSON
 * by profileToJson and profileFromJson, both for storage and for export and import files. Voice
 * recording writes 16-bit mono 44100 Hz PCM to one WAV file in the cache directory on an IO
 * coroutine. cloneVoice uploads that file, stores the returned voice id in the profile and deletes
 * the file.
 */
package com.aldazo.proyectoorion.vivo.legacy

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.aldazo.proyectoorion.data.ApiHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LegacyEngine — Legado Digital Vivo: guarda los legados (prefs `orion_legacy` / `legacies`, un
 * array JSON), los exporta e importa como archivo, y graba y clona en ElevenLabs la voz de cada uno.
 */
class LegacyEngine(
    private val ctx: Context,
    private val elevenLabsKey: String?,
    private val callback: LegacyCallback
) {
    /**
     * Only the enum name is stored, and profileFromJson reads it back with valueOf, so renaming a
     * constant makes saved profiles with the old name fail to load.
     */
    enum class LegacyType { PERSONAL, MEMORIAL }

    /**
     * The nullable dates and occupation are written as JSON null, but every list and map is
     * required on read, so a stored profile missing any of them fails to parse.
     */
    data class LegacyMemories(
        val birthDate: String?,
        val passingDate: String?,
        val occupation: String?,
        val hobbies: List<String>,
        val favoriteThings: Map<String, String>,
        val achievements: List<String>,
        val teachings: List<String>,
        val familyMembers: List<String>,
        val places: List<String>,
        val traditions: List<String>,
        val values: List<String>,
        val advice: List<String>,
        val keyMemories: List<String>,
        val nicknames: Map<String, String>
    )

    /**
     * tonePerInteraction is the only optional member: a missing or null value reads back as null,
     * while every other member must be present.
     */
    data class LegacyPersonality(
        val trait: String,
        val communicationStyle: String,
        val jokeFrequency: String,
        val commonExpressions: List<String>,
        val tonePerInteraction: Map<String, String>?,
        val voiceCloneDescription: String,
        val bootSeeds: List<String>
    )

    /**
     * deliverOnDate is nullable and stored as JSON null; both times are read back as longs.
     */
    data class LegacyMessage(
        val id: String,
        val recipient: String,
        val occasion: String,
        val message: String,
        val deliverOnDate: Long?,
        val timestamp: Long
    )

    /**
     * id is the key for replace, update and delete, so createLegacy and importLegacy replace a
     * profile with the same id instead of adding a duplicate. Here conversationCount and
     * lastConversationAt are changed by updateConversationStats, and voiceId is changed by
     * cloneVoice.
     */
    data class LegacyProfile(
        val id: String,
        val type: LegacyType,
        val name: String,
        val relationship: String,
        val voiceId: String?,
        val memories: LegacyMemories,
        val personality: LegacyPersonality,
        val messages: List<LegacyMessage>,
        val createdAt: Long,
        val lastConversationAt: Long?,
        val conversationCount: Int
    )

    /**
     * Must be declared before _legacies, whose initializer reads it; in the reverse order
     * construction would fail on an uninitialized property.
     */
    private val prefs = ctx.getSharedPreferences("orion_legacy", Context.MODE_PRIVATE)
    /**
     * Seeded from storage at construction. Changes written by another instance show up here only
     * after loadLegacies or after a later save from this instance.
     */
    private val _legacies = MutableStateFlow(readLegacies())
    val legacies: StateFlow<List<LegacyProfile>> = _legacies

    /**
     * The read timeout is raised to 60 seconds for the voice clone call, which waits on the server
     * after the upload.
     */
    internal val httpClient: OkHttpClient = ApiHost.client(OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS))
    /**
     * Set by startVoiceRecording and cleared by stopVoiceRecording or by recordToFile when it
     * ends. Together with the byte cap, it is what stops the recording loop.
     */
    private val isRecording = AtomicBoolean(false)
    /**
     * Held while a recording runs and cleared by recordToFile after the recorder is released.
     */
    private var audioRecord: AudioRecord? = null
    // Un solo archivo de grabación, común a todas las instancias (la pantalla recrea el motor al cambiar la key)
    private val recording get() = File(ctx.cacheDir, "legacy_voice.wav")

    // ── Lista de legados ─────────────────────────────────────

    private fun readLegacies(): List<LegacyProfile> = try {
        // A missing key falls back to an empty array.
        val arr = JSONArray(prefs.getString("legacies", "[]"))
        (0 until arr.length()).map { profileFromJson(arr.getJSONObject(it)) }
    } catch (e: Exception) {
        // An entry that fails to parse discards the whole list, not only that entry.
        Log.e("LegacyEngine", "Error leyendo legados", e)
        emptyList()
    }

    private fun saveLegacies(list: List<LegacyProfile>) {
        // apply() writes to disk asynchronously, but later reads in this process already see the
        // new string. The flow is updated right after the write.
        prefs.edit().putString("legacies", JSONArray(list.map { profileToJson(it) }).toString()).apply()
        _legacies.value = list
    }

    /** Relee la lista guardada (otra instancia pudo cambiarla) y la notifica. */
    fun loadLegacies(): List<LegacyProfile> {
        val list = readLegacies()
        _legacies.value = list
        // The callback receives the same list that was just published to the flow.
        callback.onLegaciesLoaded(list)
        return list
    }

    /**
     * Reads from storage, not from the flow, so it sees saves made by other instances.
     */
    fun getLegacy(legacyId: String): LegacyProfile? = readLegacies().firstOrNull { it.id == legacyId }

    fun createLegacy(legacy: LegacyProfile) {
        // Filtering and then appending replaces an existing profile with the same id and moves it
        // to the end: [a, b, c] with a new b gives [a, c, b].
        saveLegacies(readLegacies().filter { it.id != legacy.id } + legacy)
        callback.onLegacyCreated(legacy)
    }

    fun deleteLegacy(legacyId: String) {
        saveLegacies(readLegacies().filter { it.id != legacyId })
        // Also removes this id's entry from a second preferences file, orion_legacy_agents, so
        // nothing stays keyed to the deleted legacy there.
        ctx.getSharedPreferences("orion_legacy_agents", Context.MODE_PRIVATE).edit().remove(legacyId).apply()
        callback.onLegacyDeleted(legacyId)
    }

    private fun updateLegacy(legacyId: String, change: (LegacyProfile) -> LegacyProfile) {
        // An unknown id leaves every profile unchanged, but the list is still saved and
        // republished.
        saveLegacies(readLegacies().map { if (it.id == legacyId) change(it) else it })
    }

    /** Una conversación más, con su fecha. */
    fun updateConversationStats(legacyId: String) = updateLegacy(legacyId) {
        // Example: a count of 4 becomes 5, and the last conversation time becomes now.
        it.copy(lastConversationAt = System.currentTimeMillis(), conversationCount = it.conversationCount + 1)
    }

    /**
     * Both start functions only forward to the callback; nothing is stored.
     */
    fun startPersonalLegacy(userName: String) = callback.onPersonalLegacyStarted(userName)

    fun startMemorialQuestionnaire() = callback.onMemorialQuestionnaireStarted()

    // ── Exportar / importar ──────────────────────────────────

    /** Escribe el legado como JSON en Documents de la app; null si no existe o falla. */
    fun exportLegacyToFile(legacyId: String): File? = try {
        // Returns null without calling onError when no profile has this id; only thrown errors
        // reach onError.
        getLegacy(legacyId)?.let { legacy ->
            val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: ctx.filesDir
            // The directory is external app storage, or internal filesDir when that is null.
            // mkdirs makes sure it exists before the write.
            dir.mkdirs()
            // Each run of characters outside A-Z, a-z and 0-9 becomes one underscore, and the
            // millisecond time keeps file names apart: "José Pérez" becomes
            // legado_Jos_P_rez_<millis>.json. The content wraps the profile as {orion_legacy: 1,
            // legacy: {...}}, indented by two spaces.
            File(dir, "legado_${legacy.name.replace(Regex("[^A-Za-z0-9]+"), "_")}_${System.currentTimeMillis()}.json")
                .apply { writeText(JSONObject().put("orion_legacy", 1).put("legacy", profileToJson(legacy)).toString(2)) }
        }
    } catch (e: Exception) {
        Log.e("LegacyEngine", "Error exportando legado", e)
        callback.onError("Error exportando legado: ${e.message}")
        null
    }

    /** Lee un archivo exportado; lanza si no es un legado de O.R.I.O.N. */
    fun importLegacy(json: String): LegacyProfile {
        // Only the legacy object is read; the orion_legacy marker is not checked. A missing
        // required field or an unknown type throws out of this method before anything is saved.
        val legacy = profileFromJson(JSONObject(json).getJSONObject("legacy"))
        // Same replace-by-id rule as createLegacy, so importing the same file twice keeps one
        // copy.
        saveLegacies(readLegacies().filter { it.id != legacy.id } + legacy)
        callback.onLegacyRestored(legacy)
        return legacy
    }

    fun importLegacyFromUri(uri: Uri): LegacyProfile? = try {
        // A null stream from the resolver fails the !! and is reported through onError just like a
        // parse error.
        val text = ctx.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        importLegacy(text)
    } catch (e: Exception) {
        Log.e("LegacyEngine", "Error importando legado", e)
        callback.onError("Archivo de legado no válido: ${e.message}")
        null
    }

    // ── Voz: grabación (PCM 16 bits mono 44100 Hz en WAV) y clonación ────

    fun startVoiceRecording() {
        // A second call while a recording runs is ignored.
        if (isRecording.get()) return
        try {
            // getMinBufferSize returns a negative error code for unsupported settings, and the
            // 4096-byte floor also covers that case.
            val bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
                .coerceAtLeast(4096)
            val record = AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            audioRecord = record
            val file = recording
            record.startRecording()
            // The flag must be true before the coroutine starts, or its loop would exit at once
            // and leave an empty file.
            isRecording.set(true)
            callback.onRecordingStarted()
            // Each recording gets its own IO scope, which is not tied to this object. The loop
            // ends only through the flag or the byte cap.
            CoroutineScope(Dispatchers.IO).launch { recordToFile(record, file, bufferSize) }
        } catch (e: Exception) {
            Log.e("LegacyEngine", "Error iniciando grabación", e)
            callback.onError("No se pudo acceder al micrófono: ${e.message}")
        }
    }

    /**
     * Only clears the flag. The IO loop notices after its current read, then finalizes the file
     * and releases the recorder.
     */
    fun stopVoiceRecording() = isRecording.set(false)

    private fun recordToFile(record: AudioRecord, file: File, bufferSize: Int) {
        // The cap is 44100 samples per second × 2 bytes × 60 s = 5,292,000 bytes.
        val maxBytes = 44100L * 2 * TARGET_SECONDS
        val buffer = ByteArray(bufferSize)
        var total = 0L
        // RandomAccessFile lets the header at offset 0 be rewritten once the data size is known.
        RandomAccessFile(file, "rw").use { out ->
            out.setLength(0)
            // setLength(0) drops any earlier recording, and 44 zero bytes reserve space for the
            // header.
            out.write(ByteArray(44))
            var lastSecond = -1
            while (isRecording.get() && total < maxBytes) {
                val read = record.read(buffer, 0, buffer.size)
                // A read of zero or an error code writes nothing, and the loop tries again.
                if (read <= 0) continue
                // Clamps the last chunk so total never goes past the cap: with 4096 bytes read and
                // 1000 left, only 1000 are written.
                val n = minOf(read.toLong(), maxBytes - total).toInt()
                out.write(buffer, 0, n)
                total += n
                // 88,200 bytes make one second. Progress is reported once per change of whole
                // seconds, so totals of 90,000 and 170,000 both report 1.
                val seconds = (total / (44100 * 2)).toInt()
                if (seconds != lastSecond) { lastSecond = seconds; callback.onRecordingProgress(seconds, TARGET_SECONDS) }
            }
            // The header is written last, with the real data length.
            out.seek(0)
            out.write(wavHeader(total.toInt()))
        }
        // Cleared here as well, so a recording ended by the cap also reads as not recording.
        isRecording.set(false)
        record.stop()
        record.release()
        audioRecord = null
        // Runs on the IO thread; the callback gets the number of whole seconds captured.
        callback.onRecordingStopped((total / (44100 * 2)).toInt())
    }

    /**
     * Builds the standard 44-byte little-endian PCM WAV header: RIFF size of 36 plus the data, a
     * 16-byte fmt chunk, format 1, one channel, 44100 Hz, byte rate 88200, block align 2 and 16
     * bits. For 60 s, a dataSize of 5,292,000 gives a RIFF size of 5,292,036.
     */
    private fun wavHeader(dataSize: Int): ByteArray {
        val b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(44100).putInt(44100 * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataSize)
        return b.array()
    }

    /**
     * Clona la última grabación en ElevenLabs (/v1/voices/add) y guarda la voz en el legado.
     * Devuelve el voice_id, o null tras avisar por onError.
     */
    suspend fun cloneVoice(legacyId: String, voiceName: String): String? = withContext(Dispatchers.IO) {
        // Uses the same cache file that recordToFile writes.
        val file = recording
        try {
            if (elevenLabsKey.isNullOrBlank()) throw Exception("Falta la API Key de ElevenLabs")
            // A file of 44 bytes or less holds at most the header, so it has no audio.
            if (!file.exists() || file.length() <= 44) throw Exception("No hay grabación de voz")
            callback.onProcessingStarted("Clonando la voz de $voiceName...")
            // A multipart form with the name, the description and the WAV file under the files
            // field.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", "Orion_Legacy_$voiceName")
                .addFormDataPart("description", "Voz del legado de $voiceName")
                .addFormDataPart("files", file.name, file.asRequestBody("audio/wav".toMediaType()))
                .build()
            val request = Request.Builder()
                .url("https://api.elevenlabs.io/v1/voices/add")
                .addHeader("xi-api-key", elevenLabsKey)
                .post(body)
                .build()
            val response = httpClient.newCall(request).execute()
            val text = response.body?.string()
            // 401 and 403 get specific messages; any other failure status reports its code.
            if (!response.isSuccessful) throw Exception(when (response.code) {
                401 -> "API Key inválida o sin permisos de clonación"
                403 -> "Tu plan de ElevenLabs no incluye clonación de voz"
                else -> "Error ElevenLabs: ${response.code}"
            })
            // A null body parses as an empty object, so a missing voice_id ends in the blank check
            // below.
            val voiceId = JSONObject(text ?: "{}").optString("voice_id", "")
            if (voiceId.isBlank()) throw Exception("No se recibió voice_id de ElevenLabs")
            // The voice id is saved to the profile before the file is deleted, so a later clone
            // needs a new recording.
            updateLegacy(legacyId) { it.copy(voiceId = voiceId) }
            file.delete()
            callback.onVoiceCloned(voiceId, voiceName)
            voiceId
        } catch (e: Exception) {
            // Every failure, including network exceptions, is logged, sent to onError and turned
            // into a null result.
            Log.e("LegacyEngine", "Error clonando voz", e)
            callback.onError(e.message)
            null
        }
    }

    /**
     * Holds the recording cap and the JSON mapping used for storage, export and import. The two
     * mapping functions must stay in step key by key.
     */
    companion object {
        /** Segundos de voz que se graban como máximo para el clon. */
        const val TARGET_SECONDS = 60

        private fun JSONArray.strings() = (0 until length()).map { getString(it) }
        private fun JSONObject.stringMap() = keys().asSequence().associateWith { getString(it) }
        /**
         * isNull is true both for a missing key and for JSON null, so either one reads back as
         * null.
         */
        private fun JSONObject.nullableString(key: String) = if (isNull(key)) null else getString(key)

        /**
         * Nullable fields are written as JSONObject.NULL rather than left out, so the isNull
         * checks in profileFromJson read them back as null. Lists and maps become JSON arrays and
         * objects.
         */
        internal fun profileToJson(p: LegacyProfile): JSONObject = JSONObject()
            .put("id", p.id).put("type", p.type.name).put("name", p.name).put("relationship", p.relationship)
            .put("voiceId", p.voiceId ?: JSONObject.NULL)
            .put("memories", p.memories.run {
                JSONObject().put("birthDate", birthDate ?: JSONObject.NULL).put("passingDate", passingDate ?: JSONObject.NULL)
                    .put("occupation", occupation ?: JSONObject.NULL).put("hobbies", JSONArray(hobbies))
                    .put("favoriteThings", JSONObject(favoriteThings)).put("achievements", JSONArray(achievements))
                    .put("teachings", JSONArray(teachings)).put("familyMembers", JSONArray(familyMembers))
                    .put("places", JSONArray(places)).put("traditions", JSONArray(traditions))
                    .put("values", JSONArray(values)).put("advice", JSONArray(advice))
                    .put("keyMemories", JSONArray(keyMemories)).put("nicknames", JSONObject(nicknames))
            })
            .put("personality", p.personality.run {
                JSONObject().put("trait", trait).put("communicationStyle", communicationStyle)
                    .put("jokeFrequency", jokeFrequency).put("commonExpressions", JSONArray(commonExpressions))
                    .put("tonePerInteraction", tonePerInteraction?.let { JSONObject(it) } ?: JSONObject.NULL)
                    .put("voiceCloneDescription", voiceCloneDescription).put("bootSeeds", JSONArray(bootSeeds))
            })
            .put("messages", JSONArray(p.messages.map {
                JSONObject().put("id", it.id).put("recipient", it.recipient).put("occasion", it.occasion)
                    .put("message", it.message).put("deliverOnDate", it.deliverOnDate ?: JSONObject.NULL)
                    .put("timestamp", it.timestamp)
            }))
            .put("createdAt", p.createdAt).put("lastConversationAt", p.lastConversationAt ?: JSONObject.NULL)
            .put("conversationCount", p.conversationCount)

        /**
         * The constructor arguments are positional, so their order must match the data class
         * declarations. A missing required key throws JSONException, and an unknown type throws
         * from valueOf.
         */
        internal fun profileFromJson(o: JSONObject): LegacyProfile {
            val m = o.getJSONObject("memories")
            // optJSONObject gives null for tonePerInteraction when it is missing or JSON null.
            val p = o.getJSONObject("personality")
            val msgs = o.getJSONArray("messages")
            return LegacyProfile(
                o.getString("id"),
                LegacyType.valueOf(o.getString("type")),
                o.getString("name"),
                o.getString("relationship"),
                o.nullableString("voiceId"),
                LegacyMemories(
                    m.nullableString("birthDate"), m.nullableString("passingDate"), m.nullableString("occupation"),
                    m.getJSONArray("hobbies").strings(), m.getJSONObject("favoriteThings").stringMap(),
                    m.getJSONArray("achievements").strings(), m.getJSONArray("teachings").strings(),
                    m.getJSONArray("familyMembers").strings(), m.getJSONArray("places").strings(),
                    m.getJSONArray("traditions").strings(), m.getJSONArray("values").strings(),
                    m.getJSONArray("advice").strings(), m.getJSONArray("keyMemories").strings(),
                    m.getJSONObject("nicknames").stringMap()
                ),
                LegacyPersonality(
                    p.getString("trait"), p.getString("communicationStyle"), p.getString("jokeFrequency"),
                    p.getJSONArray("commonExpressions").strings(), p.optJSONObject("tonePerInteraction")?.stringMap(),
                    p.getString("voiceCloneDescription"), p.getJSONArray("bootSeeds").strings()
                ),
                (0 until msgs.length()).map { i ->
                    msgs.getJSONObject(i).run {
                        // deliverOnDate may be null, but timestamp is required.
                        LegacyMessage(getString("id"), getString("recipient"), getString("occasion"), getString("message"),
                            if (isNull("deliverOnDate")) null else getLong("deliverOnDate"), getLong("timestamp"))
                    }
                },
                o.getLong("createdAt"),
                if (o.isNull("lastConversationAt")) null else o.getLong("lastConversationAt"),
                o.getInt("conversationCount")
            )
        }
    }
}
