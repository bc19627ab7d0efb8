/*
 * Robolectric tests for the .orion backup and restore path and for the edit and delete rules of
 * the AI private memory. fillAll puts one of each kind of data into the stores: user memories, AI
 * thoughts, reflections, lineage, inherited questions, a conversation with an attachment file, and
 * a legacy list in shared preferences. A test takes a backup, changes the stores, and restores
 * with MERGE. It then checks both the returned RestoreResult and the stores, read back directly.
 * Other tests check that junk files yield errors and that AIPrivateMemory enforces its index,
 * trimming and blank-edit rules.
 */
package com.aldazo.proyectoorion.memory

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.AttachmentInfo
import com.aldazo.proyectoorion.data.BackupResult
import com.aldazo.proyectoorion.data.ConversationData
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.OrionBackupManager
import com.aldazo.proyectoorion.data.RestoreMode
import com.aldazo.proyectoorion.data.RestoreResult
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Backup formats (.orion, Obsidian zip) and the AIPrivateMemory rules the memory screen relies on. */
@RunWith(RobolectricTestRunner::class)
class BackupRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val dm = DataManager(ctx)
    private val saturno = AIPrivateMemory(ctx)
    private val backups = OrionBackupManager(ctx, dm)
    /**
     * This is a getter, so each use fetches the preferences again instead of holding an old
     * instance.
     */
    private val legacyPrefs get() = ctx.getSharedPreferences("orion_legacy", Context.MODE_PRIVATE)

    /**
     * Builds the JSON shape DataManager stores: an object with a "memorias" string array.
     */
    private fun memories(vararg m: String) = JSONObject().put("memorias", JSONArray(m.toList())).toString()
    /**
     * The `!!` makes the test fail at once if no memory has been saved.
     */
    private fun storedMemories() = JSONObject(dm.cargarMemoria()!!).getJSONArray("memorias").let { a -> (0 until a.length()).map { a.getString(it) } }
    private fun legacies(vararg ids: String) = JSONArray(ids.map { JSONObject().put("id", it).put("name", "N$it").put("type", "MEMORIAL") }).toString()
    /**
     * Reads back only the ids, in stored order, and gives an empty list when nothing is stored.
     */
    private fun storedLegacyIds() = JSONArray(legacyPrefs.getString("legacies", "[]")).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    /** A conversation with one image attachment stored in its folder, as the chat saves it. */
    private fun conversation(id: String, text: String, image: ByteArray) {
        // The parent folders are created first, so the image sits where a saved conversation's
        // attachments live.
        val file = File(dm.conversationsFolder(), "$id/attachments/photo.png").apply { parentFile!!.mkdirs(); writeBytes(image) }
        // The attachment is keyed by message index 0 and records the file's absolute path and
        // size.
        dm.saveConversation(id, ConversationData(listOf(text to true, "ok" to false),
            mapOf(0 to listOf(AttachmentInfo("photo.png", "image/png", file.absolutePath, image.size.toLong())))))
    }

    private fun fillAll() {
        dm.guardarMemoria(memories("Me llamo Ana", "Vivo en Lima"))
        saturno.agregarPensamiento("pienso luego existo")
        saturno.agregarReflexion("una reflexión")
        saturno.agregarLinaje("instancia 1")
        saturno.agregarPreguntaHeredada("¿quién soy?")
        conversation("c1", "hola", byteArrayOf(1, 2, 3))
        // commit writes synchronously, so the backup taken right after sees the legacy.
        legacyPrefs.edit().putString("legacies", legacies("L1")).commit()
    }

    private fun backupFile(): File {
        val result = backups.createBackup(dm.cargarMemoria()!!, true)
        assertTrue(result.toString(), result is BackupResult.Success)
        // The backup must also carry the .orion extension that the import screens filter on.
        return (result as BackupResult.Success).file.also { assertTrue(it.name.endsWith(".orion")) }
    }

    @Test
    fun backupRestoreMergeAddsOnlyWhatIsMissing() {
        fillAll()
        val file = backupFile()
        // After the backup, the stores diverge: one memory overlaps, one is new, the AI memory is
        // replaced, c1 is deleted, c2 is added and the legacy list is swapped.
        dm.guardarMemoria(memories("Vivo en Lima", "Me gusta el té"))
        saturno.borrarMemoria()
        saturno.agregarPensamiento("pensamiento nuevo")
        File(dm.conversationsFolder(), "c1").deleteRecursively()
        conversation("c2", "otra", byteArrayOf(9))
        legacyPrefs.edit().putString("legacies", legacies("L2")).commit()

        val result = backups.restoreBackup(Uri.fromFile(file), RestoreMode.MERGE)
        // A second merge of the same file expects zeros in the same positions, so these positions
        // count what this merge added.
        assertEquals(RestoreResult.Success(1, 1, 1, true, 1), result)
        // Current memories keep their order, and only the memory missing from them is appended.
        // "Vivo en Lima" is not repeated.
        assertEquals(listOf("Vivo en Lima", "Me gusta el té", "Me llamo Ana"), storedMemories())
        // The thought added after the backup stays first, and the restored thought follows it.
        assertEquals(listOf("pensamiento nuevo", "pienso luego existo"), saturno.obtenerPensamientos().map { it.first })
        assertEquals(listOf("instancia 1"), saturno.obtenerLinaje().map { it.first })
        assertEquals(setOf("c1", "c2"), dm.getConversationPreviews().map { it.id }.toSet())
        // Reads the attachment through the path that the restored conversation records, which
        // proves the bytes came back with it.
        assertArrayEquals(byteArrayOf(1, 2, 3), File(dm.loadConversation("c1")!!.attachments[0]!![0].localPath).readBytes())
        // The current legacy is kept and the backup's legacy is appended after it.
        assertEquals(listOf("L2", "L1"), storedLegacyIds())
        // Merging the same file again adds nothing.
        assertEquals(RestoreResult.Success(0, 0, 0, true, 0), backups.restoreBackup(Uri.fromFile(file), RestoreMode.MERGE))
        assertEquals(1, saturno.obtenerPensamientos().count { it.first == "pienso luego existo" })
    }

    @Test
    fun unreadableFilesGiveErrors() {
        // The .orion name does not matter: the content decides, and plain text is rejected by both
        // importers.
        val junk = File(ctx.cacheDir, "junk.orion").apply { writeText("not a backup") }
        assertTrue(backups.importFromObsidian(Uri.fromFile(junk), RestoreMode.MERGE) is RestoreResult.Error)
        assertTrue(backups.importUserMemory(Uri.fromFile(junk), RestoreMode.MERGE) is RestoreResult.Error)
    }

    @Test
    fun aiPrivateMemoryEditAndDeleteRules() {
        // Indices 0 to 2 are valid after this, so index 3 is the first out of range.
        listOf("a", "b", "c").forEach { saturno.agregarPensamiento(it) }
        // Edits trim, keep the position and mark the entry as edited; out of range changes nothing.
        assertTrue(saturno.editarPensamiento(1, "  B  "))
        assertTrue(JSONObject(saturno.leerMemoria()!!).getJSONArray("pensamientos").getJSONObject(1).has("editado"))
        // The list has three entries, so index 3 is out of range, as is -1 below.
        assertFalse(saturno.editarPensamiento(3, "x"))
        assertFalse(saturno.borrarPensamiento(-1))
        // Deleting shifts the later entries down: the screen re-reads the list after each change.
        assertTrue(saturno.borrarPensamiento(0))
        assertEquals(listOf("B", "c"), saturno.obtenerPensamientos().map { it.first })
        // Old lineage entries stored as bare strings become objects when edited.
        saturno.guardarMemoria(JSONObject(saturno.leerMemoria()!!).apply { getJSONObject("identidad").put("linaje", JSONArray(listOf("viejo"))) }.toString())
        // A plain-string entry reads back with an empty second field.
        assertEquals(listOf("viejo" to ""), saturno.obtenerLinaje())
        assertTrue(saturno.editarLinaje(0, "nuevo"))
        assertEquals("nuevo", saturno.obtenerLinaje()[0].first)
        // After the edit the entry has a non-empty second field, which shows it was rewritten as
        // an object.
        assertTrue(saturno.obtenerLinaje()[0].second.isNotEmpty())
        // A blank replacement by content deletes the reflection instead of storing empty text.
        saturno.agregarReflexion("borrame")
        // The search text differs in case and is only part of the entry's text, yet it still finds
        // "borrame".
        assertTrue(saturno.editarReflexionPorContenido("BORRA", ""))
        assertTrue(saturno.obtenerReflexiones().isEmpty())
    }
}
