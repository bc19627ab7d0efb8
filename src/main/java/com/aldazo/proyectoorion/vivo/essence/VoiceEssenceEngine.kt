/*
 * Records the user's voice to a 44.1 kHz mono 16-bit WAV file, uploads it to ElevenLabs to create
 * a cloned voice, and derives a speaking-style profile from the user's own messages. The resulting
 * EssenceProfile is persisted as JSON in shared preferences. Recording runs on an IO coroutine,
 * and currentRecording then supplies the file that cloneVoice uploads. analyzeLinguisticPatterns
 * copies its result into the profile only when one already exists; otherwise it just reports the
 * result. A stored profile is read at construction and reported to the callback at once, and
 * loadProfile also works without an engine instance.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import com.aldazo.proyectoorion.data.ApiHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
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
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Modo Esencia: graba la voz del usuario (WAV 44100 Hz mono 16 bit), la clona en ElevenLabs,
 * analiza su forma de hablar y guarda el perfil resultante.
 */
class VoiceEssenceEngine(
    private val context: Context,
    internal val elevenLabsApiKey: String,
    internal val callback: EssenceCallback,
    private val strings: EssenceStrings = EssenceStrings()
) {
    /**
     * buildLinguisticProfile fills these fields. commonPhrases can hold up to 20 entries (10
     * two-word plus 10 three-word), the other lists at most 10, and the trait values are 0–100
     * percentages.
     */
    data class LinguisticProfile(
        val commonPhrases: List<String>,
        val frequentWords: List<String>,
        val sentencePatterns: List<String>,
        val linguisticStyle: String,
        val thinkingStyle: String,
        val humorStyle: String,
        val personalityTraits: Map<String, Int>
    )

    /**
     * EssenceConversationEngine speaks with voiceId and uses it as the key for its cached agent.
     */
    data class EssenceProfile(
        val voiceId: String,
        val voiceName: String,
        val userName: String,
        val linguisticProfile: LinguisticProfile,
        val sampleMessages: List<String>,
        val createdAt: Long,
        val durationSec: Int
    )

    internal val httpClient: OkHttpClient = ApiHost.client(
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
    )
    /**
     * Null until a stored profile is loaded or a new one is set. deleteProfile resets it.
     */
    internal var essenceProfile: EssenceProfile? = null
    internal var currentRecording: File? = null
    internal val isRecording = AtomicBoolean(false)
    internal var audioRecord: AudioRecord? = null
    /**
     * Reset to 0 at the start of every recording.
     */
    internal val _recordingProgress = MutableStateFlow(0f)

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        // The callback is told about a stored profile during construction, so it must be ready
        // before the engine is built.
        essenceProfile = loadProfile(context)
        essenceProfile?.let { callback.onProfileLoaded(it) }
    }

    // ── Grabación ──

    @SuppressLint("MissingPermission")
    fun startRecording() {
        // Only one recording can run at a time.
        if (isRecording.get()) return
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            callback.onError(strings.errorMicrophone); return
        }
        // The buffer is at least 4096 bytes, and recordAudioToFile reads with the same size.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
        // A recorder that failed to initialize, for example because the microphone is busy, is
        // released and reported. No file is touched.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release(); callback.onError(strings.errorMicrophone); return
        }
        // The path is fixed, so each recording replaces the previous one.
        currentRecording = File(context.filesDir, "essence_recording.wav")
        audioRecord = recorder
        _recordingProgress.value = 0f
        isRecording.set(true)
        recorder.startRecording()
        callback.onRecordingStarted()
        scope.launch {
            try {
                recordAudioToFile(bufferSize)
            } catch (e: Exception) {
                callback.onError(e.message ?: strings.errorMicrophone)
            } finally {
                // This block runs on success, error or cancellation. It always clears the flag,
                // frees the recorder and reports a length.
                isRecording.set(false)
                recorder.stop(); recorder.release(); audioRecord = null
                // Seconds = (file length − 44) / 88200. A file of 44 + 882000 bytes gives 10, and
                // a missing file or one shorter than the header gives 0.
                val bytes = (currentRecording?.length() ?: 0L) - WAV_HEADER_SIZE
                callback.onRecordingStopped((bytes.coerceAtLeast(0) / (SAMPLE_RATE * 2)).toInt())
            }
        }
    }

    fun stopRecording() {
        // Stopping and releasing the recorder happen in the recording coroutine's finally block,
        // not here.
        isRecording.set(false)
    }

    /** Cabecera RIFF/WAVE de 44 bytes para PCM 16 bit mono a 44100 Hz con [dataSize] bytes de audio. */
    internal fun writeWavHeader(out: OutputStream, dataSize: Int) {
        out.write(wavHeader(dataSize))
    }

    /** Reescribe la cabecera de un WAV ya grabado con su tamaño real. */
    internal fun updateWavHeader(file: File, dataSize: Int) {
        // Only the first 44 bytes are overwritten. The audio after them is untouched.
        RandomAccessFile(file, "rw").use { it.seek(0); it.write(wavHeader(dataSize)) }
    }

    /**
     * Layout: "RIFF", size 36 + dataSize, "WAVE"; a 16-byte fmt chunk with format 1 (PCM), 1
     * channel, 44100 Hz, 88200 bytes/s, block align 2 and 16 bits; then "data" and dataSize. For
     * 882000 bytes of audio the RIFF size is 882036.
     */
    private fun wavHeader(dataSize: Int): ByteArray {
        val byteRate = SAMPLE_RATE * 2
        // WAV integers are little-endian, so the buffer order is set before any put.
        val header = java.nio.ByteBuffer.allocate(WAV_HEADER_SIZE).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(byteRate).putShort(2).putShort(16)
        header.put("data".toByteArray()).putInt(dataSize)
        return header.array()
    }

    // ── Clonación ──

    fun cloneVoice(voiceName: String, userName: String) {
        // The only check is that a recording path has been set.
        val file = currentRecording ?: return callback.onError(strings.errorRecordingShort)
        scope.launch {
            callback.onProcessingStarted(strings.processing)
            try {
                // A multipart form with the voice name, a description containing the user name,
                // and the WAV file under "files".
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("name", voiceName)
                    .addFormDataPart("description", "O.R.I.O.N. Essence — $userName")
                    .addFormDataPart("files", file.name, file.asRequestBody("audio/wav".toMediaType()))
                    .build()
                val request = Request.Builder()
                    .url("https://api.elevenlabs.io/v1/voices/add")
                    .addHeader("xi-api-key", elevenLabsApiKey)
                    .post(body)
                    .build()
                handleCloneResponse(request, file, voiceName, userName)
            } catch (e: Exception) {
                // Failures while building the request or during the call are reported with
                // errorCloning as the fallback text.
                callback.onError(e.message ?: strings.errorCloning)
            }
        }
    }

    // ── Análisis lingüístico ──

    /** Analiza los mensajes propios del usuario y guarda el resultado en el perfil. */
    fun analyzeLinguisticPatterns(userMessages: List<String>) {
        scope.launch {
            callback.onProcessingStarted(strings.analyzing)
            val patterns = buildLinguisticProfile(userMessages)
            // The last 20 messages are kept as samples. With no profile the copy yields null, so
            // nothing is saved.
            essenceProfile = essenceProfile?.copy(linguisticProfile = patterns, sampleMessages = userMessages.takeLast(20))
            if (essenceProfile != null) saveProfile()
            callback.onAnalysisComplete(patterns)
        }
    }

    internal fun buildLinguisticProfile(messages: List<String>): LinguisticProfile {
        // Messages are trimmed and blank ones dropped before any counting.
        val texts = messages.map { it.trim() }.filter { it.isNotEmpty() }
        // Words are split on anything other than letters, digits and apostrophes, so "¿Qué tal,
        // Ana?" becomes [qué, tal, ana].
        val tokens = texts.map { t -> t.lowercase().split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() } }
        // Sentences end after . ! or ? followed by whitespace, or at a line break.
        val sentences = texts.flatMap { it.split(Regex("(?<=[.!?])\\s+|\\n+")) }.map { it.trim() }.filter { it.isNotEmpty() }
        // At least 1, so empty input gives 0 for every percentage instead of dividing by zero.
        val total = sentences.size.coerceAtLeast(1)
        val questions = sentences.count { it.endsWith("?") } * 100 / total
        val exclamations = sentences.count { it.endsWith("!") } * 100 / total
        // Laughter is counted per message, not per sentence.
        val laughs = texts.count { LAUGH.containsMatchIn(it.lowercase()) } * 100 / texts.size.coerceAtLeast(1)
        // A sentence counts once no matter how many causal words it contains.
        val reasoning = sentences.count { s -> s.lowercase().split(Regex("\\W+")).any { it in CAUSAL } } * 100 / total
        // This is an integer average: 25 words over 3 sentences gives 8, which counts as "natural"
        // rather than "conciso".
        val avgWords = sentences.sumOf { it.split(Regex("\\s+")).size } / total
        return LinguisticProfile(
            commonPhrases = extractPatterns(tokens, 2) + extractPatterns(tokens, 3),
            frequentWords = extractPatterns(tokens.map { w -> w.filter { it.length > 3 } }, 1),
            sentencePatterns = extractSentencePatterns(sentences),
            linguisticStyle = when { texts.isEmpty() -> "natural"; avgWords < 8 -> "conciso"; avgWords > 18 -> "elaborado"; else -> "natural" },
            thinkingStyle = when { questions >= 30 -> "curioso"; reasoning >= 20 -> "analítico"; else -> "natural" },
            humorStyle = when { laughs >= 10 -> "bromista"; exclamations >= 30 -> "expresivo"; else -> "natural" },
            personalityTraits = mapOf("curiosidad" to questions, "entusiasmo" to exclamations, "humor" to laughs, "razonamiento" to reasoning)
        )
    }

    /** Secuencias de [size] palabras que se repiten, de la más frecuente a la menos. */
    private fun extractPatterns(tokens: List<List<String>>, size: Int): List<String> {
        val counts = HashMap<String, Int>()
        // Word windows never cross messages. A message shorter than size adds nothing, because
        // windowed drops partial windows.
        tokens.forEach { words -> words.windowed(size).forEach { counts.merge(it.joinToString(" "), 1, Int::plus) } }
        // Only sequences seen at least twice are kept, and at most 10 are returned.
        return counts.entries.filter { it.value >= 2 }.sortedWith(CountDescendingComparator).take(10).map { it.key }
    }

    /** Formas de empezar una frase (dos primeras palabras), de la más usada a la menos. */
    private fun extractSentencePatterns(sentences: List<String>): List<String> {
        val counts = HashMap<String, Int>()
        sentences.forEach { s ->
            val opening = s.lowercase().split(Regex("\\s+")).take(2).joinToString(" ")
            // Questions are counted apart from other sentences with the same opening, because of
            // the "…?" suffix.
            counts.merge(if (s.endsWith("?")) "$opening…?" else "$opening…", 1, Int::plus)
        }
        return counts.entries.filter { it.value >= 2 }.sortedWith(CountDescendingComparator).take(10).map { it.key }
    }

    // ── Muestra de voz ──

    /** Dice con la voz clonada la primera frase propia del usuario (o su nombre). */
    fun playSample() {
        // Does nothing when no profile exists.
        val profile = essenceProfile ?: return
        scope.launch {
            val audio = requestSpeechAudio(profile.voiceId, profile.sampleMessages.firstOrNull() ?: profile.userName)
                ?: return@launch callback.onError(strings.errorGeneric)
            // Each call overwrites the same cache file.
            val file = File(context.cacheDir, "essence_sample.mp3").apply { writeBytes(audio) }
            // The MediaPlayer is built on the main thread and releases itself when playback
            // completes. prepare runs synchronously on the local file.
            withContext(Dispatchers.Main) {
                try {
                    MediaPlayer().apply {
                        setDataSource(file.path)
                        setOnCompletionListener { it.release() }
                        prepare()
                        start()
                    }
                } catch (e: Exception) {
                    callback.onError(e.message ?: strings.errorGeneric)
                }
            }
        }
    }

    // ── Perfil ──

    internal fun saveProfile() {
        val p = essenceProfile ?: return
        val lp = p.linguisticProfile
        // These keys must match the ones loadProfile reads. A change to one side makes stored
        // profiles load as null.
        val json = JSONObject()
            .put("voiceId", p.voiceId).put("voiceName", p.voiceName).put("userName", p.userName)
            .put("sampleMessages", JSONArray(p.sampleMessages)).put("createdAt", p.createdAt).put("durationSec", p.durationSec)
            .put("linguistic", JSONObject()
                .put("commonPhrases", JSONArray(lp.commonPhrases)).put("frequentWords", JSONArray(lp.frequentWords))
                .put("sentencePatterns", JSONArray(lp.sentencePatterns)).put("linguisticStyle", lp.linguisticStyle)
                .put("thinkingStyle", lp.thinkingStyle).put("humorStyle", lp.humorStyle)
                .put("personalityTraits", JSONObject(lp.personalityTraits)))
        prefs.edit().putString(KEY_PROFILE, json.toString()).apply()
    }

    fun deleteProfile() {
        // Only the profile key is removed. Other keys in the same preferences file stay in place.
        prefs.edit().remove(KEY_PROFILE).apply()
        essenceProfile = null
        callback.onProfileDeleted()
    }

    fun release() {
        // The recording coroutine's finally block still runs when the scope is cancelled, so the
        // recorder is freed.
        isRecording.set(false)
        scope.cancel()
    }

    companion object {
        private const val PREFS = "orion_essence"
        private const val KEY_PROFILE = "essence_profile"
        internal const val SAMPLE_RATE = 44100
        private const val WAV_HEADER_SIZE = 44
        /**
         * Matched against lowercased text: "jaja", "jeje", "haha", "lol", "xd" or the two laughing
         * emoji.
         */
        private val LAUGH = Regex("j[aeij]j[aeij]|h[ae]h[ae]|\\blol\\b|\\bxd\\b|😂|🤣")
        /**
         * Causal connectives in Spanish, English, French and German, compared with whole
         * lowercased words.
         */
        private val CAUSAL = setOf("porque", "entonces", "pues", "because", "therefore", "so", "since", "donc", "weil")

        /** El perfil guardado, o null si no hay ninguno. */
        fun loadProfile(context: Context): EssenceProfile? {
            val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PROFILE, null) ?: return null
            // Any missing key or wrong type returns null instead of a partial profile.
            return try {
                val j = JSONObject(raw)
                val l = j.getJSONObject("linguistic")
                fun JSONArray.strings() = (0 until length()).map { getString(it) }
                val traits = l.getJSONObject("personalityTraits")
                EssenceProfile(
                    j.getString("voiceId"), j.getString("voiceName"), j.getString("userName"),
                    LinguisticProfile(
                        l.getJSONArray("commonPhrases").strings(), l.getJSONArray("frequentWords").strings(),
                        l.getJSONArray("sentencePatterns").strings(), l.getString("linguisticStyle"),
                        l.getString("thinkingStyle"), l.getString("humorStyle"),
                        traits.keys().asSequence().associateWith { traits.getInt(it) }
                    ),
                    j.getJSONArray("sampleMessages").strings(), j.getLong("createdAt"), j.getInt("durationSec")
                )
            } catch (_: Exception) { null }
        }
    }
}
