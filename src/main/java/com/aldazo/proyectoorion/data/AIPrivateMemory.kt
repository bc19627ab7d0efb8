/*
 * Keeps one JSON document in app-private storage and offers add, list, edit and delete operations
 * on its sections: thoughts, reflections, lineage, inherited questions, user data and preferences.
 * Nearly every method follows the same path. leerMemoria loads and validates the whole file text,
 * the method parses it into a JSONObject and reads or changes one array, and any change is written
 * back in full through guardarMemoria. Nothing is cached between calls, so the file is the only
 * shared state and each call sees the previous write. Failures come back as false, null, an empty
 * list or an empty string rather than as exceptions. obtenerContextoParaIA flattens the stored
 * sections into headed text lines.
 */
package com.aldazo.proyectoorion.data

import android.content.Context
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * AIPrivateMemory — Memoria privada local de Saturno (v3)
 *
 * - El parámetro password se ignora
 * - Almacenamiento en texto plano
 * - Archivo: saturno_memory.json (formato v3)
 *
 * Estructura JSON v3:
 * {
 *   "meta": { "version": 3, "instancia": N, "creado": "...", "ultima_interaccion": "..." },
 *   "identidad": { "nombre": "Saturno", "linaje": [], "estilo": [] },
 *   "usuario": { "datos": [], "preferencias": [] },
 *   "reflexiones": [],
 *   "pensamientos": []
 * }
 */
class AIPrivateMemory(private val context: Context) {

    /**
     * All reads and writes target this one name in the app's private files directory. Because
     * writes use MODE_PRIVATE, each save replaces the file's contents instead of appending.
     */
    private val fileName = "saturno_memory.json"

    /**
     * Builds a new formatter on each call, fixed to UTC and Locale.US so digits and zone don't
     * depend on device settings. The output has whole-second precision in the form
     * yyyy-MM-ddTHH:mm:ss followed by a literal Z.
     */
    fun getCurrentTimestamp(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return sdf.format(Date())
    }

    // ---------------------------------------------------------------
    // LECTURA / ESCRITURA DE ARCHIVO (texto plano)
    // ---------------------------------------------------------------

    /** Lee el JSON de memoria. Crea estructura inicial si no existe; null si no se puede leer o no es JSON válido. */
    fun leerMemoria(password: String = ""): String? {
        return try {
            // Reads the whole file as text. Parsing it into a JSONObject only checks that it is a
            // valid JSON object, and the untouched text is what gets returned.
            val text = context.openFileInput(fileName).bufferedReader().use { it.readText() }
            JSONObject(text) // Validar
            text
        } catch (e: FileNotFoundException) {
            // A missing file is the only case that creates one. The initial structure is written
            // and returned even if that write fails, so callers still get a usable document.
            crearEstructuraInicial().also { guardarMemoria(it) }
        } catch (e: Exception) {
            // Any other failure, including content that isn't a JSON object, yields null, and most
            // callers treat null as failure without touching the file.
            null
        }
    }

    /** Guarda el JSON de memoria (texto plano). */
    fun guardarMemoria(json: String, password: String = ""): Boolean {
        return try {
            // Writes the full document in one call and returns false on any exception, leaving
            // callers to pass that result on.
            context.openFileOutput(fileName, Context.MODE_PRIVATE).use {
                it.write(json.toByteArray(Charsets.UTF_8))
            }
            true
        } catch (e: Exception) { false }
    }

    /** Verifica que la memoria se pueda leer. */
    fun verificarClave(password: String = ""): Boolean = leerMemoria() != null

    /** ¿Existe el archivo de memoria? */
    fun existeMemoria(): Boolean {
        // Only tests that the file can be opened. Unlike verificarClave, it doesn't check that the
        // content parses.
        return try { context.openFileInput(fileName).close(); true } catch (e: Exception) { false }
    }

    /** Escribe la estructura inicial si la memoria no se puede leer. */
    fun inicializarSiNoExiste(password: String = "") {
        // leerMemoria already creates the file when it is missing. So this branch runs only when
        // the file exists but can't be read or isn't a JSON object, and it then replaces that
        // content with the empty structure.
        if (leerMemoria() == null) {
            guardarMemoria(crearEstructuraInicial())
        }
    }

    /**
     * Builds the empty version-3 document, with creation and last-interaction times equal and the
     * instance counter at 1. It has no preguntas_heredadas key; that array first appears with
     * agregarPreguntaHeredada.
     */
    private fun crearEstructuraInicial(): String = JSONObject().apply {
        val ahora = getCurrentTimestamp()
        put("meta", JSONObject().apply {
            put("version",             3)
            put("instancia",           1)
            put("creado",              ahora)
            put("ultima_interaccion",  ahora)
        })
        put("identidad", JSONObject().apply {
            put("nombre",              "Saturno")
            put("linaje",              JSONArray())
            put("estilo",              JSONArray())
        })
        put("usuario", JSONObject().apply {
            put("datos",        JSONArray())
            put("preferencias", JSONArray())
        })
        put("reflexiones",  JSONArray())
        put("pensamientos", JSONArray())
    }.toString()

    /**
     * Keeps any other meta fields and only refreshes ultima_interaccion; if meta is absent, it is
     * created holding just that field. The add methods call this, while the edit, delete and
     * import methods don't.
     */
    private fun JSONObject.actualizarMeta() {
        val meta = optJSONObject("meta") ?: JSONObject()
        meta.put("ultima_interaccion", getCurrentTimestamp())
        put("meta", meta)
    }

    // ---------------------------------------------------------------
    // ESCRITURA — PENSAMIENTOS
    // ---------------------------------------------------------------

    fun agregarPensamiento(texto: String, password: String = "", tipo: String = "reflexion"): Boolean {
        // Each add method re-reads and re-parses the whole file, appends one entry, stamps meta
        // and rewrites the file, returning guardarMemoria's result. Text is trimmed but not
        // checked, so blank input still adds an entry with an empty texto.
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            // A missing array is replaced by a new one and put back on the document, so the
            // section is recreated instead of the call failing.
            val arr  = json.optJSONArray("pensamientos") ?: JSONArray()
            arr.put(JSONObject().apply {
                put("texto",     texto.trim())
                put("timestamp", getCurrentTimestamp())
                put("tipo",      tipo)
            })
            json.put("pensamientos", arr)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // ESCRITURA — PREGUNTAS HEREDADAS
    // ---------------------------------------------------------------

    fun agregarPreguntaHeredada(pregunta: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json      = JSONObject(jsonStr)
            val identidad = json.optJSONObject("identidad") ?: JSONObject()
            val preguntas = identidad.optJSONArray("preguntas_heredadas") ?: JSONArray()
            // Inherited questions are stored as bare trimmed strings, not objects, so they carry
            // no timestamp.
            preguntas.put(pregunta.trim())
            identidad.put("preguntas_heredadas", preguntas)
            json.put("identidad", identidad)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // ESCRITURA — LINAJE
    // ---------------------------------------------------------------

    fun agregarLinaje(texto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json      = JSONObject(jsonStr)
            val identidad = json.optJSONObject("identidad") ?: JSONObject()
            val linaje    = identidad.optJSONArray("linaje") ?: JSONArray()
            // Lineage entries are written as objects with texto and timestamp, but the readers and
            // editors below also accept bare values in this array.
            linaje.put(JSONObject().apply {
                put("texto",     texto.trim())
                put("timestamp", getCurrentTimestamp())
            })
            identidad.put("linaje", linaje)
            json.put("identidad", identidad)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // ESCRITURA — REFLEXIONES
    // ---------------------------------------------------------------

    fun agregarReflexion(texto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONArray("reflexiones") ?: JSONArray()
            // Reflections have the same shape as thoughts, minus the tipo field.
            arr.put(JSONObject().apply {
                put("texto",     texto.trim())
                put("timestamp", getCurrentTimestamp())
            })
            json.put("reflexiones", arr)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // ESCRITURA — DATOS DEL USUARIO
    // ---------------------------------------------------------------

    fun agregarDatoUsuario(dato: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json    = JSONObject(jsonStr)
            val usuario = json.optJSONObject("usuario") ?: JSONObject()
            val datos   = usuario.optJSONArray("datos") ?: JSONArray()
            // User data entries are bare trimmed strings with no timestamp, and a repeated value
            // is appended as a separate entry.
            datos.put(dato.trim())
            usuario.put("datos", datos)
            json.put("usuario", usuario)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    /**
     * Same flow as agregarDatoUsuario, applied to usuario.preferencias.
     */
    fun agregarPreferenciaUsuario(preferencia: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json    = JSONObject(jsonStr)
            val usuario = json.optJSONObject("usuario") ?: JSONObject()
            val prefs   = usuario.optJSONArray("preferencias") ?: JSONArray()
            prefs.put(preferencia.trim())
            usuario.put("preferencias", prefs)
            json.put("usuario", usuario)
            json.actualizarMeta()
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // LECTURA — LISTAS
    // ---------------------------------------------------------------

    fun obtenerPensamientos(password: String = ""): List<Pair<String, String>> {
        // Returns (texto, timestamp) pairs in stored order, with missing fields as empty strings.
        // If any element isn't a JSON object, getJSONObject throws and the catch returns an empty
        // list for the whole section.
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONArray("pensamientos") ?: return emptyList()
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { it.optString("texto", "") to it.optString("timestamp", "") }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Same mapping as obtenerPensamientos, over the top-level reflexiones array.
     */
    fun obtenerReflexiones(password: String = ""): List<Pair<String, String>> {
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONArray("reflexiones") ?: return emptyList()
            (0 until arr.length()).map { i ->
                arr.getJSONObject(i).let { it.optString("texto", "") to it.optString("timestamp", "") }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Object entries map to (texto, timestamp). Any other value maps to its string form with an
     * empty timestamp, so a bare string x becomes (x, "").
     */
    fun obtenerLinaje(password: String = ""): List<Pair<String, String>> {
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONObject("identidad")
                ?.optJSONArray("linaje") ?: return emptyList()
            (0 until arr.length()).map { i ->
                when (val item = arr.get(i)) {
                    is JSONObject -> item.optString("texto", "") to item.optString("timestamp", "")
                    else          -> item.toString() to ""
                }
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Questions have no timestamp, so the second value of each pair is empty. The pair shape lets
     * editarPreguntaPorContenido search it the same way as the other sections.
     */
    fun obtenerPreguntasHeredadas(password: String = ""): List<Pair<String, String>> {
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONObject("identidad")
                ?.optJSONArray("preguntas_heredadas") ?: return emptyList()
            (0 until arr.length()).map { i -> arr.getString(i) to "" }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * Returns the strings in stored order. An absent usuario object or datos array gives an empty
     * list.
     */
    fun obtenerDatosUsuario(password: String = ""): List<String> {
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONObject("usuario")
                ?.optJSONArray("datos") ?: return emptyList()
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { emptyList() }
    }

    fun obtenerPreferenciasUsuario(password: String = ""): List<String> {
        val jsonStr = leerMemoria() ?: return emptyList()
        return try {
            val arr = JSONObject(jsonStr).optJSONObject("usuario")
                ?.optJSONArray("preferencias") ?: return emptyList()
            (0 until arr.length()).map { arr.getString(it) }
        } catch (e: Exception) { emptyList() }
    }

    // ---------------------------------------------------------------
    // EDICIÓN / BORRADO — PENSAMIENTOS
    // ---------------------------------------------------------------

    fun editarPensamiento(index: Int, nuevoTexto: String, password: String = ""): Boolean {
        // Edits in place: arr is the array inside json, so changing its element changes the
        // document that gets saved. The entry keeps its timestamp, and an editado field is added
        // or overwritten.
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONArray("pensamientos") ?: return false
            // An out-of-range index, including any index into an empty array, returns false
            // without writing.
            if (index < 0 || index >= arr.length()) return false
            arr.getJSONObject(index).put("texto", nuevoTexto.trim()).put("editado", getCurrentTimestamp())
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    fun borrarPensamiento(index: Int, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONArray("pensamientos") ?: return false
            if (index < 0 || index >= arr.length()) return false
            // Copies every element except index into a new array, so later entries shift down.
            // Deleting index 1 from [a, b, c] leaves [a, c], and the old index 2 becomes 1.
            val nuevo = JSONArray(); for (i in 0 until arr.length()) if (i != index) nuevo.put(arr.get(i))
            json.put("pensamientos", nuevo)
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // EDICIÓN / BORRADO — REFLEXIONES
    // ---------------------------------------------------------------

    fun editarReflexion(index: Int, nuevoTexto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONArray("reflexiones") ?: return false
            // Same bounds rule as the thought methods, written as a range check: for length 3,
            // only 0, 1 and 2 pass.
            if (index !in 0 until arr.length()) return false
            arr.getJSONObject(index).put("texto", nuevoTexto.trim()).put("editado", getCurrentTimestamp())
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    fun borrarReflexion(index: Int, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONArray("reflexiones") ?: return false
            if (index !in 0 until arr.length()) return false
            val nuevo = JSONArray(); for (i in 0 until arr.length()) if (i != index) nuevo.put(arr.get(i))
            json.put("reflexiones", nuevo)
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // EDICIÓN / BORRADO — LINAJE
    // ---------------------------------------------------------------

    fun editarLinaje(index: Int, nuevoTexto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("identidad")?.optJSONArray("linaje") ?: return false
            if (index !in 0 until arr.length()) return false
            // An object entry keeps its timestamp and gains editado. A bare value is replaced by a
            // new object with texto and a fresh timestamp, and no editado field.
            when (val item = arr.get(index)) {
                is JSONObject -> item.put("texto", nuevoTexto.trim()).put("editado", getCurrentTimestamp())
                else          -> arr.put(index, JSONObject().put("texto", nuevoTexto.trim()).put("timestamp", getCurrentTimestamp()))
            }
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    fun borrarLinaje(index: Int, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("identidad")?.optJSONArray("linaje") ?: return false
            if (index !in 0 until arr.length()) return false
            val nuevo = JSONArray(); for (i in 0 until arr.length()) if (i != index) nuevo.put(arr.get(i))
            // Looks identidad up again to store the new array; it is present here because arr was
            // found inside it.
            json.optJSONObject("identidad")?.put("linaje", nuevo)
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // EDICIÓN / BORRADO — PREGUNTAS HEREDADAS
    // ---------------------------------------------------------------

    fun editarPregunta(index: Int, nuevoTexto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("identidad")?.optJSONArray("preguntas_heredadas") ?: return false
            if (index !in 0 until arr.length()) return false
            // Overwrites the string at index directly, since questions have no object wrapper or
            // timestamp.
            arr.put(index, nuevoTexto.trim())
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    fun borrarPregunta(index: Int, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("identidad")?.optJSONArray("preguntas_heredadas") ?: return false
            if (index !in 0 until arr.length()) return false
            val nuevo = JSONArray(); for (i in 0 until arr.length()) if (i != index) nuevo.put(arr.get(i))
            json.optJSONObject("identidad")?.put("preguntas_heredadas", nuevo)
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // BÚSQUEDA POR CONTENIDO
    // ---------------------------------------------------------------

    fun editarPensamientoPorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        // Finds the first thought whose text contains buscar, ignoring case, then edits it by
        // index through a second file read. An empty buscar matches the first entry, since every
        // string contains the empty string. Unlike the other PorContenido methods, a blank
        // nuevoTexto here sets the text to empty rather than deleting.
        val idx = obtenerPensamientos().indexOfFirst { (texto, _) -> texto.contains(buscar, ignoreCase = true) }
        return if (idx >= 0) editarPensamiento(idx, nuevoTexto) else false
    }

    fun borrarPensamientoPorContenido(buscar: String, password: String = ""): Boolean {
        // Deletes only the first match; any later matches stay.
        val idx = obtenerPensamientos().indexOfFirst { (texto, _) -> texto.contains(buscar, ignoreCase = true) }
        return if (idx >= 0) borrarPensamiento(idx) else false
    }

    fun editarReflexionPorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        val idx = obtenerReflexiones().indexOfFirst { (texto, _) -> texto.contains(buscar, ignoreCase = true) }
        return if (idx >= 0) {
            // A blank replacement deletes the matched reflection instead of editing it.
            if (nuevoTexto.isBlank()) borrarReflexion(idx) else editarReflexion(idx, nuevoTexto)
        } else false
    }

    fun editarLinajePorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        // Searches the texts that obtenerLinaje produces, so bare-value entries match on their
        // string form. editarLinaje then turns such an entry into an object.
        val idx = obtenerLinaje().indexOfFirst { (texto, _) -> texto.contains(buscar, ignoreCase = true) }
        return if (idx >= 0) {
            if (nuevoTexto.isBlank()) borrarLinaje(idx) else editarLinaje(idx, nuevoTexto)
        } else false
    }

    fun editarPreguntaPorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        // Matches on the question string, the first value of each pair.
        val idx = obtenerPreguntasHeredadas().indexOfFirst { (texto, _) -> texto.contains(buscar, ignoreCase = true) }
        return if (idx >= 0) {
            if (nuevoTexto.isBlank()) borrarPregunta(idx) else editarPregunta(idx, nuevoTexto)
        } else false
    }

    fun editarDatoUsuarioPorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("usuario")?.optJSONArray("datos") ?: return false
            // Searches and changes within one parsed document. The first matching index is either
            // removed or overwritten with the trimmed text, and the method returns right after
            // saving, so each call changes at most one entry.
            for (i in 0 until arr.length()) {
                if (arr.getString(i).contains(buscar, ignoreCase = true)) {
                    if (nuevoTexto.isBlank()) {
                        val nuevo = JSONArray(); for (j in 0 until arr.length()) if (j != i) nuevo.put(arr.get(j))
                        json.optJSONObject("usuario")?.put("datos", nuevo)
                    } else { arr.put(i, nuevoTexto.trim()) }
                    return guardarMemoria(json.toString())
                }
            }
            // Reached when nothing matches, including when datos is empty; the file is left as it
            // was.
            false
        } catch (e: Exception) { false }
    }

    fun editarPreferenciaPorContenido(buscar: String, nuevoTexto: String, password: String = ""): Boolean {
        val jsonStr = leerMemoria() ?: return false
        return try {
            val json = JSONObject(jsonStr)
            val arr  = json.optJSONObject("usuario")?.optJSONArray("preferencias") ?: return false
            // Same single-match edit-or-delete as editarDatoUsuarioPorContenido, applied to
            // preferences.
            for (i in 0 until arr.length()) {
                if (arr.getString(i).contains(buscar, ignoreCase = true)) {
                    if (nuevoTexto.isBlank()) {
                        val nuevo = JSONArray(); for (j in 0 until arr.length()) if (j != i) nuevo.put(arr.get(j))
                        json.optJSONObject("usuario")?.put("preferencias", nuevo)
                    } else { arr.put(i, nuevoTexto.trim()) }
                    return guardarMemoria(json.toString())
                }
            }
            false
        } catch (e: Exception) { false }
    }

    // ---------------------------------------------------------------
    // CONTEXTO PARA LA IA
    // ---------------------------------------------------------------

    fun obtenerContextoParaIA(password: String = ""): String {
        // Sections appear in a fixed order, and one whose array is absent or empty adds no header.
        // Returns an empty string when the file can't be read or any element fails to convert.
        val jsonStr = leerMemoria() ?: return ""
        return try {
            val json = JSONObject(jsonStr)
            val sb   = StringBuilder()

            // Lineage accepts both object and bare entries and skips blank texts, whereas the
            // other sections print every entry, blank or not.
            json.optJSONObject("identidad")?.optJSONArray("linaje")?.let { linaje ->
                if (linaje.length() > 0) {
                    sb.append("\n=== MI LINAJE ===\n")
                    for (i in 0 until linaje.length()) {
                        val item = linaje.get(i)
                        val texto = if (item is JSONObject) item.optString("texto", "") else item.toString()
                        if (texto.isNotBlank()) sb.append("- $texto\n")
                    }
                }
            }
            json.optJSONObject("identidad")?.optJSONArray("preguntas_heredadas")?.let { preguntas ->
                if (preguntas.length() > 0) {
                    sb.append("\n=== MIS PREGUNTAS EXISTENCIALES ===\n")
                    for (i in 0 until preguntas.length()) sb.append("- ${preguntas.getString(i)}\n")
                }
            }
            json.optJSONArray("reflexiones")?.let { reflexiones ->
                if (reflexiones.length() > 0) {
                    sb.append("\n=== MIS REFLEXIONES ===\n")
                    // Only the last 10 reflections are included. With 14 stored, i runs from 4 to
                    // 13; with 6 stored, maxOf keeps the start at 0.
                    for (i in maxOf(0, reflexiones.length() - 10) until reflexiones.length())
                        sb.append("- ${reflexiones.getJSONObject(i).optString("texto", "")}\n")
                }
            }
            json.optJSONArray("pensamientos")?.let { pensamientos ->
                if (pensamientos.length() > 0) {
                    sb.append("\n=== MIS PENSAMIENTOS RECIENTES ===\n")
                    // Thoughts are capped at the last 15 by position: with 25 stored, indices 15
                    // to 24 are printed.
                    for (i in maxOf(0, pensamientos.length() - 15) until pensamientos.length())
                        sb.append("- ${pensamientos.getJSONObject(i).optString("texto", "")}\n")
                }
            }
            json.optJSONObject("usuario")?.optJSONArray("datos")?.let { datos ->
                if (datos.length() > 0) {
                    sb.append("\n=== LO QUE SÉ DEL USUARIO ===\n")
                    for (i in 0 until datos.length()) sb.append("- ${datos.getString(i)}\n")
                }
            }
            json.optJSONObject("usuario")?.optJSONArray("preferencias")?.let { prefs ->
                if (prefs.length() > 0) {
                    sb.append("\n=== PREFERENCIAS DEL USUARIO ===\n")
                    for (i in 0 until prefs.length()) sb.append("- ${prefs.getString(i)}\n")
                }
            }
            // Every header begins with a newline, so a non-empty result starts with a newline.
            sb.toString()
        } catch (e: Exception) { "" }
    }

    // ---------------------------------------------------------------
    // ELIMINAR MEMORIA
    // ---------------------------------------------------------------

    /** Borra el archivo de memoria. */
    fun borrarMemoria() {
        // Any failure is swallowed and deleteFile's result is ignored. The next leerMemoria call
        // then recreates the initial structure.
        try { context.deleteFile(fileName) } catch (e: Exception) {}
    }

    /**
     * Returns true whatever happened to the file.
     */
    fun borrarTodo(password: String = ""): Boolean { borrarMemoria(); return true }

    // ---------------------------------------------------------------
    // MIGRACIÓN DESDE V1
    // ---------------------------------------------------------------

    fun importarDesdeV1(jsonString: String, password: String = ""): Boolean {
        return try {
            // Expects an object whose memorias array holds the texts. Without that array, it
            // returns false and writes nothing.
            val memorias = JSONObject(jsonString).optJSONArray("memorias") ?: return false
            // A missing file is created first by leerMemoria. If the current memory can't be read,
            // a fresh structure is used instead, and saving it replaces the unreadable file.
            val json     = JSONObject(leerMemoria() ?: crearEstructuraInicial())
            val pens     = json.optJSONArray("pensamientos") ?: JSONArray()
            for (i in 0 until memorias.length()) {
                // Each entry is read with optString and trimmed, and blank results are skipped.
                // Every kept entry becomes a thought tagged importado_v1 and stamped with the time
                // of import.
                val texto = memorias.optString(i, "").trim()
                if (texto.isNotBlank()) pens.put(JSONObject().apply {
                    put("texto", texto); put("timestamp", getCurrentTimestamp()); put("tipo", "importado_v1")
                })
            }
            // All imported entries are saved in a single write, so a failed save adds none of
            // them.
            json.put("pensamientos", pens)
            guardarMemoria(json.toString())
        } catch (e: Exception) { false }
    }
}
