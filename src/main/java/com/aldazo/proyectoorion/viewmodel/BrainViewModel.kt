package com.aldazo.proyectoorion.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.ApiHost
import com.aldazo.proyectoorion.data.AttachmentInfo
import com.aldazo.proyectoorion.data.ChatMessage
import com.aldazo.proyectoorion.data.ConversationData
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.MessageImage
import com.aldazo.proyectoorion.models.Attachment
import com.aldazo.proyectoorion.models.AttachmentType
import com.aldazo.proyectoorion.models.AttachmentUtils
import com.aldazo.proyectoorion.models.CloudModel
import com.aldazo.proyectoorion.models.CloudProvider
import com.google.ai.client.generativeai.GenerativeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import com.aldazo.proyectoorion.data.UiStrings
import com.aldazo.proyectoorion.data.getStringsForLanguage
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.aldazo.proyectoorion.ai.LocalLLMEngine
import com.aldazo.proyectoorion.ai.buildChatPrompt
import com.aldazo.proyectoorion.models.AvailableModel
import kotlinx.coroutines.CompletableDeferred
import java.io.File
import com.aldazo.proyectoorion.data.BackupResult
import com.aldazo.proyectoorion.ui.screens.exportBackupResult
import com.aldazo.proyectoorion.vivo.legacy.LegacyCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyConversationCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyConversationEngine
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import com.aldazo.proyectoorion.vivo.legacy.getLegacyStrings

/** The app's brain: language, providers and chat, local models, memory. One per activity. */
class BrainViewModel(application: Application) : AndroidViewModel(application) {

    // ── language ──
    var dataManager: DataManager? = DataManager(application)

    /** The chosen UI language code, or null until the user picks one on the LANGUAGE screen. */
    var languageCode by mutableStateOf(dataManager?.getLanguage())
        /**
         * Changed only through setLanguage, so the stored code, this state and uiStrings stay in
         * step.
         */
        private set

    /**
     * Until a language is chosen, the strings fall back to "ES".
     */
    var uiStrings by mutableStateOf(getStringsForLanguage(languageCode ?: "ES"))
        private set

    fun setLanguage(code: String) {
        dataManager?.saveLanguage(code)
        languageCode = code
        uiStrings = getStringsForLanguage(code)
    }

    // ── cloud providers and chat ──

    /** Conversación mostrada: (texto, esUsuario) y los mismos mensajes con sus imágenes. */
    val messages = mutableStateListOf<Pair<String, Boolean>>()
    /**
     * Kept parallel to messages: every add to one is paired with an add to the other, so an index
     * means the same message in both lists.
     */
    val chatMessages = mutableStateListOf<ChatMessage>()
    /**
     * Raw local output with its tags still in it; cleared before each local reply and on a new
     * chat.
     */
    val currentResponse = StringBuilder()
    var processingState by mutableStateOf(ProcessingState.IDLE)
        private set

    var selectedCloudProvider by mutableStateOf(CloudProvider.OPENAI)
        private set

    /** Cliente HTTP de las llamadas a proveedores (pasa por el ajuste de host de ApiHost). */
    val httpClient: OkHttpClient = ApiHost.client(
        OkHttpClient.Builder().connectTimeout(30, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS)
    )

    /** Modelo Gemini del SDK para los mensajes sin adjuntos; null sin proveedor Gemini o sin key. */
    var cloudModel: GenerativeModel? = null
        private set

    /** Memoria del usuario: {"memorias": ["dato", ...]}. */
    var memoryJson: String = dataManager?.cargarMemoria() ?: JSONObject().put("memorias", JSONArray()).toString()
        internal set

    /**
     * Names this chat's attachment folder and saved conversation; replaced on each new chat.
     */
    private var conversationId = UUID.randomUUID().toString()
    /**
     * Keyed by the index in messages of the user message that carried the attachments.
     */
    private val conversationAttachments = mutableMapOf<Int, List<AttachmentInfo>>()

    /** Quita del texto mostrado los bloques <think> (también uno sin cerrar) y las etiquetas de memoria. */
    fun cleanModelResponse(text: String): String = text
        .replace(Regex("(?s)<think>.*?(</think>|$)"), "")
        .replace(MEMORY_TAG, "")
        .replace(Regex("[ \t]+\n"), "\n")
        .replace(Regex("\n{3,}"), "\n\n")
        .trim()

    /**
     * Resets all per-chat state. Later attachments and saves go under a fresh id, and nothing
     * already saved is deleted here.
     */
    fun startNewChat() {
        messages.clear()
        chatMessages.clear()
        currentResponse.clear()
        conversationAttachments.clear()
        conversationId = UUID.randomUUID().toString()
    }

    /** Elegir un proveedor de nube deja el modo local. */
    fun selectCloudProvider(provider: CloudProvider) {
        // Clearing activeLocalModel leaves local mode. refreshCloudModel must run after the
        // provider is set because it reads selectedCloudProvider.
        selectedCloudProvider = provider
        activeLocalModel = null
        refreshCloudModel()
    }

    /**
     * A missing or blank key counts as no key, and so does a missing dataManager.
     */
    fun hasApiKeyFor(provider: CloudProvider): Boolean = !dataManager?.getApiKey(provider).isNullOrBlank()

    fun saveApiKey(provider: CloudProvider, key: String) {
        // If the Gemini key changes, the refresh rebuilds the SDK model at once.
        dataManager?.saveApiKey(provider, key.trim())
        refreshCloudModel()
    }

    /** Modelo elegido del proveedor (PROVIDER_MODELS), o el primero de su catálogo. */
    fun getSelectedCloudModel(provider: CloudProvider): CloudModel {
        val id = dataManager?.getSelectedModelId(provider)
        // Falls back to the first catalogue entry when no id is saved or the saved id is no longer
        // listed. first() throws if the catalogue is empty.
        return provider.models.firstOrNull { it.id == id } ?: provider.models.first()
    }

    fun selectCloudModel(provider: CloudProvider, model: CloudModel) {
        dataManager?.saveSelectedModelId(provider, model.id)
        refreshCloudModel()
    }

    private fun refreshCloudModel() {
        val key = dataManager?.getApiKey(CloudProvider.GEMINI)
        // Only Gemini uses an SDK object; any other provider leaves this null.
        cloudModel = if (selectedCloudProvider == CloudProvider.GEMINI && !key.isNullOrBlank())
            GenerativeModel(getSelectedCloudModel(CloudProvider.GEMINI).apiModelId, key) else null
    }

    /** Respuesta de un proveedor: el texto y las imágenes que trae. */
    data class ApiResponseWithImages(val text: String, val images: List<MessageImage> = emptyList())

    /**
     * Envía el mensaje (y sus adjuntos) al motor activo: el modelo local, o el proveedor de nube
     * elegido con toda la conversación. En la nube, después actualiza la memoria desde las etiquetas.
     */
    fun sendMessage(text: String, attachments: List<Attachment> = emptyList()) {
        /**
         * Only one send at a time. A blank text with no attachments is ignored.
         */
        if (processingState != ProcessingState.IDLE || (text.isBlank() && attachments.isEmpty())) return
        val context = getApplication<Application>()
        /**
         * The history is a snapshot taken before the new user message is added, so the current
         * turn is sent once as the final user message.
         */
        val history = messages.toList()
        /**
         * A failed save yields an empty path; that image then keeps only its base64 data (null
         * localPath).
         */
        val saved = attachments.map { att ->
            att to (AttachmentUtils.saveAttachmentToConversation(context, conversationId, att) ?: "")
        }
        val images = saved.filter { it.first.fileType == AttachmentType.IMAGE }.map { (att, path) ->
            MessageImage(localPath = path.ifEmpty { null }, base64Data = att.base64Data, mimeType = att.mimeType, fileName = att.fileName)
        }
        /**
         * messages.size before the add is the index the user message is about to get.
         */
        if (saved.isNotEmpty()) conversationAttachments[messages.size] = saved.map { (att, path) -> AttachmentInfo(att.fileName, att.mimeType, path, att.size) }
        messages.add(text to true)
        chatMessages.add(if (images.isEmpty()) ChatMessage.userText(text) else ChatMessage.userWithImages(text, images))
        /**
         * Set synchronously before launching, so a second call returns at the guard above.
         */
        processingState = if (images.isNotEmpty()) ProcessingState.ANALYZING else ProcessingState.THINKING
        /**
         * %s gets the language's native name. The legacy persona is appended only while
         * activeLegacyName is set.
         */
        val systemPrompt = SYSTEM_PROMPT.format(uiStrings.nativeName) + (activeLegacyName?.let { "\n\nMODO LEGADO:\n${legacyPersona(it)}" } ?: "")
        viewModelScope.launch {
            // The local path adds its own AI message and builds its own memory context.
            if (isLocalMode()) {
                sendLocalMessage(systemPrompt, text)
            } else {
                // Cloud requests always carry both the user memory and the Saturno context.
                val memoryContext = "MEMORIA DEL USUARIO: $memoryJson\n\nCONTEXTO DE SATURNO:${AIPrivateMemory(context).obtenerContextoParaIA()}"
                val provider = selectedCloudProvider
                val result = withContext(Dispatchers.IO) {
                    when {
                        // Gemini is routed before the key check and gets the system prompt and
                        // memory context as separate arguments.
                        provider == CloudProvider.GEMINI -> ApiResponseWithImages(sendGeminiMessage(attachments, systemPrompt, memoryContext, text))
                        // A missing key comes back as a normal AI message reading "Error: No API
                        // key".
                        !hasApiKeyFor(provider) -> ApiResponseWithImages("Error: No API key")
                        provider == CloudProvider.CLAUDE -> sendClaudeMessage(history, attachments, "$systemPrompt\n\n$memoryContext", text)
                        else -> sendOpenAiStyleMessage(provider, history, attachments, "$systemPrompt\n\n$memoryContext", text)
                    }
                }
                processingState = ProcessingState.RESPONDING
                val shown = cleanModelResponse(result.text)
                messages.add(shown to false)
                chatMessages.add(if (result.images.isEmpty()) ChatMessage.aiText(shown) else ChatMessage.aiWithImages(shown, result.images))
                // Receives the uncleaned result, because the cleaning step removed the memory tags
                // from the shown text.
                withContext(Dispatchers.IO) { SendMessageMemoryUpdate(this@BrainViewModel, text, result).run() }
            }
            // Runs after either branch. IDLE is set last, which is what re-enables sending.
            dataManager?.saveConversation(conversationId, ConversationData(messages.toList(), conversationAttachments.toMap()))
            processingState = ProcessingState.IDLE
        }
    }

    /** Legado activo (pestaña LEGACY de la memoria): mientras no es null, el chat habla como él. */
    var activeLegacyName by mutableStateOf<String?>(null)

    /** Instrucciones del legado: las de su perfil guardado (LegacyConversationEngine), o solo su nombre. */
    private fun legacyPersona(name: String): String {
        // Looks up the saved profile by exact name; with no match, only a generic first-person
        // instruction is used.
        val profile = LegacyEngine(getApplication(), null, object : LegacyCallback {}).legacies.value.firstOrNull { it.name == name }
            ?: return "Eres $name: habla siempre en primera persona, como lo haría $name."
        // Every callback is a no-op: the engine is built here only to produce the prompt text.
        return LegacyConversationEngine(getApplication(), "", profile, getLegacyStrings(uiStrings.langCode), uiStrings.langCode, object : LegacyConversationCallback {
            override fun onTranscript(source: String, text: String, isFinal: Boolean) = Unit
            override fun onAgentResponse(text: String) = Unit
            override fun onConnected(conversationId: String) = Unit
            override fun onStateChanged(state: LegacyConversationEngine.ConvoState) = Unit
            override fun onDisconnected(reason: String) = Unit
            override fun onError(error: String) = Unit
        }).buildLegacyPrompt()
    }

    /** Texto de un mensaje de usuario con los documentos de texto adjuntos. */
    private fun withDocuments(text: String, attachments: List<Attachment>): String =
        attachments.filter { it.fileType != AttachmentType.IMAGE && it.textContent != null }
            .fold(text) { acc, att -> "$acc\n\n[${att.fileName}]\n${att.textContent}" }

    /** Chat completions de OpenAI y de las APIs compatibles (DeepSeek, Kimi, Qwen). */
    private fun sendOpenAiStyleMessage(provider: CloudProvider, history: List<Pair<String, Boolean>>, attachments: List<Attachment>, systemPrompt: String, userPrompt: String): ApiResponseWithImages {
        // Order is system message, then the history, then the current turn.
        val msgs = JSONArray().put(JSONObject().put("role", "system").put("content", systemPrompt))
        history.forEach { (t, isUser) -> msgs.put(JSONObject().put("role", if (isUser) "user" else "assistant").put("content", t)) }
        // The text part goes first, with text documents appended to it; images follow as data
        // URLs. Images without base64 data are skipped.
        val parts = JSONArray().put(JSONObject().put("type", "text").put("text", withDocuments(userPrompt, attachments)))
        attachments.filter { it.fileType == AttachmentType.IMAGE && it.base64Data != null }.forEach {
            parts.put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", "data:${it.mimeType};base64,${it.base64Data}")))
        }
        msgs.put(JSONObject().put("role", "user").put("content", parts))
        val body = JSONObject().put("model", getSelectedCloudModel(provider).apiModelId).put("messages", msgs)
        val request = Request.Builder().url("${provider.baseUrl}/chat/completions")
            .addHeader("Authorization", "Bearer ${dataManager?.getApiKey(provider)}")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // The reply is the content of the first choice only.
        return callProvider(request) { json ->
            json.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        }
    }

    /** Messages API de Anthropic. */
    private fun sendClaudeMessage(history: List<Pair<String, Boolean>>, attachments: List<Attachment>, systemPrompt: String, userPrompt: String): ApiResponseWithImages {
        // The system prompt travels in the top-level "system" field, not in messages.
        val msgs = JSONArray()
        history.forEach { (t, isUser) -> msgs.put(JSONObject().put("role", if (isUser) "user" else "assistant").put("content", t)) }
        val parts = JSONArray()
        // Images go before the text part here, the reverse of the OpenAI-style order.
        attachments.filter { it.fileType == AttachmentType.IMAGE && it.base64Data != null }.forEach {
            parts.put(JSONObject().put("type", "image").put("source",
                JSONObject().put("type", "base64").put("media_type", it.mimeType).put("data", it.base64Data)))
        }
        parts.put(JSONObject().put("type", "text").put("text", withDocuments(userPrompt, attachments)))
        msgs.put(JSONObject().put("role", "user").put("content", parts))
        // max_tokens is fixed at 2048 for every Claude model.
        val body = JSONObject().put("model", getSelectedCloudModel(CloudProvider.CLAUDE).apiModelId)
            .put("max_tokens", 2048).put("system", systemPrompt).put("messages", msgs)
        val request = Request.Builder().url("${CloudProvider.CLAUDE.baseUrl}/messages")
            .addHeader("x-api-key", dataManager?.getApiKey(CloudProvider.CLAUDE) ?: "")
            .addHeader("anthropic-version", "2023-06-01")
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        // All text blocks are joined; other block types are dropped.
        return callProvider(request) { json ->
            val content = json.getJSONArray("content")
            (0 until content.length()).map { content.getJSONObject(it) }
                .filter { it.optString("type") == "text" }.joinToString("") { it.getString("text") }
        }
    }

    /** Ejecuta la llamada; los errores HTTP, un cuerpo vacío o ilegible acaban como texto "Error: …". */
    private fun callProvider(request: Request, parse: (JSONObject) -> String): ApiResponseWithImages = try {
        // The body is read once, before branching, so an HTTP error message can include it; use
        // closes the response.
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
            when {
                !response.isSuccessful -> ApiResponseWithImages("Error: ${response.code} - $body")
                body.isNullOrBlank() -> ApiResponseWithImages("Error: Empty response")
                else -> ApiResponseWithImages(parse(JSONObject(body)))
            }
        }
    } catch (e: Exception) {
        // JSON parse failures and network failures also end up here. An exception without a
        // message falls back to the localized connection error.
        ApiResponseWithImages("Error: ${e.message ?: uiStrings.connectionError}")
    }

    /** Etiquetas [RECUERDO: dato] de la respuesta → nuevas entradas de memoryJson (sin duplicados). */
    fun processMemoryUpdate(prompt: String, response: String) {
        val facts = tagValues(response, "RECUERDO")
        if (facts.isEmpty()) return
        val memory = JSONObject(memoryJson)
        // A missing "memorias" array starts empty.
        val memorias = memory.optJSONArray("memorias") ?: JSONArray()
        // Duplicates are checked case-insensitively against stored entries and within the same
        // reply, since add returns false on repeats. With "Vive en Lima" stored and a reply of
        // "vive en lima", "Tiene gato" and "Tiene gato", only one "Tiene gato" is added.
        val known = (0 until memorias.length()).map { memorias.getString(it).lowercase() }.toMutableSet()
        facts.filter { known.add(it.lowercase()) }.forEach { memorias.put(it) }
        saveMemoryJson(memory.put("memorias", memorias))
    }

    /**
     * Etiquetas de Saturno → AIPrivateMemory: [PENSAMIENTO:], [REFLEXION:], [LINAJE:], [PREGUNTA:]
     * añaden; [EDITAR_X: buscar => nuevo] edita por contenido (nuevo vacío borra).
     */
    fun processSaturnoThoughts(response: String) {
        val saturno = AIPrivateMemory(getApplication())
        // Additions run before edits, so an edit in the same reply can match an entry it just
        // added.
        tagValues(response, "PENSAMIENTO").forEach { saturno.agregarPensamiento(it) }
        tagValues(response, "REFLEXION").forEach { saturno.agregarReflexion(it) }
        tagValues(response, "LINAJE").forEach { saturno.agregarLinaje(it) }
        tagValues(response, "PREGUNTA").forEach { saturno.agregarPreguntaHeredada(it) }
        fun edits(tag: String, edit: (String, String) -> Unit) = tagValues(response, "EDITAR_$tag").forEach {
            // "[EDITAR_PENSAMIENTO: viejo => nuevo]" gives buscar "viejo" and nuevo "nuevo".
            // Without "=>", nuevo is empty.
            val buscar = it.substringBefore("=>").trim()
            // Edits with empty search text are skipped.
            if (buscar.isNotEmpty()) edit(buscar, it.substringAfter("=>", "").trim())
        }
        // Only thoughts are deleted on an empty new value; the other kinds pass the empty value to
        // their edit calls.
        edits("PENSAMIENTO") { b, n -> if (n.isBlank()) saturno.borrarPensamientoPorContenido(b) else saturno.editarPensamientoPorContenido(b, n) }
        edits("REFLEXION") { b, n -> saturno.editarReflexionPorContenido(b, n) }
        edits("LINAJE") { b, n -> saturno.editarLinajePorContenido(b, n) }
        edits("PREGUNTA") { b, n -> saturno.editarPreguntaPorContenido(b, n) }
    }

    /**
     * The tag name must match exactly, so PENSAMIENTO never picks up EDITAR_PENSAMIENTO. Values
     * are trimmed, empty ones dropped, and they cannot contain "]".
     */
    private fun tagValues(text: String, tag: String): List<String> =
        MEMORY_TAG.findAll(text).filter { it.groupValues[1] == tag }.map { it.groupValues[2].trim() }.filter { it.isNotEmpty() }.toList()

    companion object {
        /** [ETIQUETA: valor] de memoria que el modelo puede escribir (se quitan de lo mostrado). */
        private val MEMORY_TAG = Regex("\\[(RECUERDO|PENSAMIENTO|REFLEXION|LINAJE|PREGUNTA|EDITAR_PENSAMIENTO|EDITAR_REFLEXION|EDITAR_LINAJE|EDITAR_PREGUNTA):([^\\]]*)]")

        // The tag names listed here must match MEMORY_TAG. Because this goes through
        // String.format, a literal percent sign must be written as %%.
        private const val SYSTEM_PROMPT = """Eres Orion, un asistente de IA con memoria. Responde en el idioma del usuario (%s).
Puedes escribir estas etiquetas en tu respuesta; el usuario no las verá:
[RECUERDO: dato] guarda un dato nuevo sobre el usuario.
[PENSAMIENTO: texto], [REFLEXION: texto], [LINAJE: texto], [PREGUNTA: texto] guardan en tu memoria privada (Saturno).
[EDITAR_PENSAMIENTO: buscar => nuevo] cambia la entrada que contiene "buscar" (igual con EDITAR_REFLEXION, EDITAR_LINAJE, EDITAR_PREGUNTA); un "nuevo" vacío la borra."""
    }

    // ── local models ──
    /** Motor llama.cpp; se crea al usar el primer modelo local. */
    var localEngine: LocalLLMEngine? = null
        /**
         * Created on the first load and reused afterwards, even if that load fails.
         */
        private set

    /** Modelo local en uso: mientras no es null el chat corre en local. */
    var activeLocalModel by mutableStateOf<AvailableModel?>(null)

    /**
     * Local mode depends solely on activeLocalModel.
     */
    fun isLocalMode(): Boolean = activeLocalModel != null

    var downloadProgress by mutableStateOf(0f)
    var downloadingModelId by mutableStateOf<String?>(null)

    /** Donde la app guarda sus modelos GGUF. */
    fun localModelFile(context: Context, model: AvailableModel): File =
        File(File(context.filesDir, "models"), model.fileName)

    /** Encola la descarga en el DownloadManager de Android; pollDownloadProgress la sigue hasta el final. */
    fun downloadModel(context: Context, model: AvailableModel) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Un resto de una descarga anterior haría que la nueva se guardase con otro nombre
        File(context.getExternalFilesDir(null), model.fileName).delete()
        // Saved to the app's external files dir; moveDownloadedModel later moves it into the
        // models folder.
        val request = DownloadManager.Request(Uri.parse(model.downloadUrl))
            .setTitle(model.name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationInExternalFilesDir(context, null, model.fileName)
        // Set before enqueue, so the UI shows the download at once.
        downloadingModelId = model.id
        downloadProgress = 0f
        val downloadId = downloadManager.enqueue(request)
        viewModelScope.launch(Dispatchers.IO) { pollDownloadProgress(downloadManager, downloadId, context, model) }
    }

    /** Mueve el GGUF descargado a la carpeta de modelos de la app. */
    fun moveDownloadedModel(context: Context, model: AvailableModel) {
        val downloaded = File(context.getExternalFilesDir(null), model.fileName)
        val target = localModelFile(context, model)
        target.parentFile?.mkdirs()
        // A rename fails across storage volumes; the file is then copied, overwriting any existing
        // model, and the download deleted.
        if (!downloaded.renameTo(target)) {
            downloaded.copyTo(target, overwrite = true)
            downloaded.delete()
        }
    }

    fun deleteLocalModel(context: Context, model: AvailableModel) {
        // Deleting the active model leaves local mode first.
        if (activeLocalModel == model) activeLocalModel = null
        localModelFile(context, model).delete()
    }

    /** Carga el GGUF en el motor local; si carga, el chat pasa a modo local con ese modelo. */
    suspend fun loadLocalModel(context: Context, model: AvailableModel): Boolean {
        val engine = localEngine ?: LocalLLMEngine().also { localEngine = it }
        val loaded = withContext(Dispatchers.IO) { engine.loadModel(localModelFile(context, model).absolutePath) }
        // Only a successful load switches to local mode; a failure keeps the previous mode.
        if (loaded) activeLocalModel = model
        return loaded
    }

    /**
     * Genera la respuesta del modelo local: añade el mensaje de la IA, que LocalMessageCallback
     * actualiza pieza a pieza, y devuelve el texto final. La memoria solo se toca según el nivel
     * del modelo: BASIC solo la lee, STANDARD guarda recuerdos, ADVANCED también lee y escribe Saturno.
     */
    internal suspend fun sendLocalMessage(systemPrompt: String, userPrompt: String): String {
        // These early returns add no messages to either list.
        val model = activeLocalModel ?: return uiStrings.loadError
        val engine = localEngine ?: return uiStrings.loadError
        currentResponse.clear()
        // Placeholder AI message in both lists; the callback gets both indexes to fill it in as
        // text arrives.
        messages.add("" to false)
        chatMessages.add(ChatMessage.aiText(""))
        val result = CompletableDeferred<String>()
        val callback = LocalMessageCallback(model, this, messages.lastIndex, chatMessages.lastIndex, result)
        // Models allowed to edit memory get their own token budget for the memory operations.
        val maxTokens = if (model.canEditMemory()) model.maxTokensForMemoryOps else LocalLLMEngine.MAX_TOKENS
        // Only models that canAddFullMemory see the Saturno context.
        val memoryContext = "MEMORIA DEL USUARIO: $memoryJson" +
            if (model.canAddFullMemory()) "\n\nCONTEXTO DE SATURNO:${AIPrivateMemory(getApplication()).obtenerContextoParaIA()}" else ""
        withContext(Dispatchers.IO) {
            engine.generate(buildChatPrompt(model.template, "$systemPrompt\n\n$memoryContext", userPrompt), maxTokens, callback)
        }
        // generate may return before the callback finishes; this waits for the final text.
        val response = SendLocalMessageAwaiter(result).await()
        // Las etiquetas de memoria están en el texto sin limpiar
        val raw = currentResponse.toString()
        withContext(Dispatchers.IO) { applyLocalMemoryOps(model, userPrompt, raw) }
        return response
    }

    /** Las operaciones de memoria que el nivel del modelo permite, sobre su respuesta sin limpiar. */
    internal fun applyLocalMemoryOps(model: AvailableModel, userPrompt: String, rawResponse: String) {
        if (model.canEditMemory()) processMemoryUpdate(userPrompt, rawResponse)
        if (model.canAddFullMemory()) processSaturnoThoughts(rawResponse)
    }

    // ── memory, Saturno, backups ──
    /** Sube con cada cambio de la memoria del usuario o de Saturno: la pantalla de memoria la observa. */
    var memoryRevision by mutableStateOf(0)
        private set

    /** ¿Hay un archivo de memoria de Saturno (saturno_memory.json)? */
    fun hasAIMemory(): Boolean = AIPrivateMemory(getApplication()).existeMemoria()

    fun addAIThought(text: String) {
        AIPrivateMemory(getApplication()).agregarPensamiento(text)
        // Raising memoryRevision makes the memory screen read the memory again.
        memoryRevision++
    }

    /** Cabecera de la memoria de Saturno; null sin memoria o si no se puede leer. */
    fun getSaturnoMemoryInfo(): SaturnoMemoryInfo? {
        val saturno = AIPrivateMemory(getApplication())
        if (!saturno.existeMemoria()) return null
        return try {
            // An unreadable file returns null; a parse error returns null through the catch.
            val json = JSONObject(saturno.leerMemoria() ?: return null)
            val meta = json.optJSONObject("meta") ?: JSONObject()
            val identidad = json.optJSONObject("identidad") ?: JSONObject()
            SaturnoMemoryInfo(
                meta.optInt("version", 3), meta.optInt("instancia", 1), identidad.optString("nombre", "Saturno"),
                identidad.optJSONArray("linaje")?.length() ?: 0, identidad.optJSONArray("preguntas_heredadas")?.length() ?: 0,
                json.optJSONArray("reflexiones")?.length() ?: 0, json.optJSONArray("pensamientos")?.length() ?: 0
            )
        } catch (e: Exception) { null }
    }

    /** Lo que la app sabe del usuario: la lista "memorias" de memoryJson. */
    fun getUserMemories(): List<String> = try {
        // Malformed memoryJson yields an empty list instead of throwing.
        JSONObject(memoryJson).optJSONArray("memorias")?.let { arr -> (0 until arr.length()).map { arr.getString(it) } } ?: emptyList()
    } catch (e: Exception) { emptyList() }

    /** Guarda la lista de memorias del usuario (editar, borrar, añadir desde la pantalla de memoria). */
    fun setUserMemories(memorias: List<String>) {
        // Replaces the whole list; other keys in memoryJson are kept.
        saveMemoryJson(JSONObject(memoryJson).put("memorias", JSONArray(memorias)))
        memoryRevision++
    }

    /** Vuelve a leer la memoria del usuario guardada (tras importarla). */
    fun refreshUserMemory() {
        // If nothing is stored, memoryJson stays as it was, but the revision still rises.
        dataManager?.cargarMemoria()?.let { memoryJson = it }
        memoryRevision++
    }

    /** Tras restaurar una copia o importar un vault: memoria, Saturno y conversaciones vienen del disco. */
    fun refreshAllAfterImport() {
        refreshUserMemory()
    }

    /** Exporta la memoria de Saturno a Descargas; lanza una excepción si no se pudo. */
    fun exportFullState(context: Context) {
        // Failures are thrown rather than returned, so callers must catch them.
        val dm = dataManager ?: throw IllegalStateException("no data manager")
        val result = exportBackupResult(context, dm)
        // A BackupResult.Error becomes an IOException carrying its message.
        if (result is BackupResult.Error) throw java.io.IOException(result.message)
    }
}
