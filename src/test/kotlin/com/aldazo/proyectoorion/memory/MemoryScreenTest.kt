/*
 * Compose UI tests that reach the memory overlay through the engine-select and cloud screens, then
 * act like a user on its tabs. They add, edit and delete AI thoughts, add and import user
 * memories, export and restore .orion and Obsidian backups through the file picker, and check that
 * an active legacy shapes the chat's system prompt. OrionTestRule is the outer rule, so it wraps
 * the activity's whole lifetime and provides the context and the stub server. The file picker is
 * answered by feeding a result to the activity's last started-for-result intent. Each outcome is
 * checked both on screen and in the stores.
 */
package com.aldazo.proyectoorion.memory

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.viewmodel.ProcessingState
import org.json.JSONArray
import org.json.JSONObject
import com.aldazo.proyectoorion.vivo.legacy.LegacyCallback
import com.aldazo.proyectoorion.vivo.legacy.LegacyEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The four tabs of the memory overlay that CHAT opens, driven like a user (on a tall screen: every list item is laid out). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MemoryScreenTest {
    private val testRule = OrionTestRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(testRule).around(compose)

    private val ctx: Context get() = testRule.context
    /**
     * Returns the stored "memorias" array as JSON text, or "[]" when nothing is saved or the key
     * is missing.
     */
    private fun memories() = JSONObject(DataManager(ctx).cargarMemoria() ?: "{}").optJSONArray("memorias")?.toString() ?: "[]"

    /** ENGINE_SELECT → cloud → OpenAI (key preset) → CHAT → memory overlay, on [tab]. */
    private fun openMemory(tab: String? = null) {
        compose.onNodeWithText("CLOUD (ONLINE)").performClick()
        compose.onNodeWithText("OpenAI").performClick()
        compose.onNodeWithContentDescription("MEMORY").performClick()
        // With no tab given, the overlay stays on its first tab: the AI mind tab, where Saturno
        // thoughts are listed.
        tab?.let { compose.onNodeWithText(it).performClick() }
    }

    /** Answers the file picker that the last launcher opened with [file]. */
    private fun pickFile(file: File) {
        // This runs on the UI thread once the app is idle, so the launcher's request has already
        // been recorded.
        compose.runOnIdle {
            val shadow = shadowOf(compose.activity)
            val request = shadow.nextStartedActivityForResult
            // Answering with the same intent routes the result back to the launcher that asked for
            // it, carrying the file's Uri.
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // Lets the app finish handling the picked file before the test goes on.
        compose.waitForIdle()
    }

    private fun waitForText(text: String, substring: Boolean = true) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Adds a memory the way the user does, on the YOUR PROFILE tab. */
    private fun addMemory(text: String) {
        compose.onNodeWithText("YOUR PROFILE").performClick()
        // The input is found by its placeholder text.
        compose.onNode(hasSetTextAction() and hasText("Ex: I like coffee without sugar")).performTextInput(text)
        compose.onNodeWithText("ADD MEMORY").performClick()
        // Confirms the memory shows in the list before the caller goes on.
        compose.onNodeWithText(text).assertExists()
    }

    private fun presetKey() {
        // The key is stored before launch, so choosing OpenAI goes straight to CHAT without asking
        // for a key.
        ctx.getSharedPreferences("orion_data", Context.MODE_PRIVATE).edit().putString("api_key_OPENAI", "sk-test").commit()
    }

    @Test
    fun aiMindTabAddsEditsAndDeletesThoughts() {
        presetKey()
        openMemory()
        // This is the empty-state message shown while the AI memory has no thoughts.
        compose.onNodeWithText("Import a Saturno file or write a thought to start").assertExists()
        val field = hasSetTextAction() and hasText("Reflection, note, observation...")
        // The padding checks that the stored thought is trimmed.
        compose.onNode(field).performTextInput("  the stars are old  ")
        // The add button is the clickable sibling of the field. The field still holds the
        // untrimmed text, hence the substring match.
        compose.onNode(hasClickAction() and hasAnySibling(hasSetTextAction() and hasText("the stars are old", substring = true))).performClick()
        compose.onNodeWithText("the stars are old").assertExists()
        // The header shows the memory name, version and entry count.
        compose.onNodeWithText("🪐 Saturno · v3 · #1").assertExists()
        // The stored entry is the trimmed text.
        assertEquals(listOf("the stars are old"), AIPrivateMemory(ctx).obtenerPensamientos().map { it.first })

        // The entry's two buttons (edit, delete) sit beside its text.
        fun entryButton(text: String, i: Int) = compose.onAllNodes(hasClickAction() and hasAnySibling(hasText(text)))[i]
        entryButton("the stars are old", 0).performClick()
        // The edit dialog's field starts with the current text, which is how it is found.
        compose.onNode(hasSetTextAction() and hasText("the stars are old")).performTextReplacement("the stars are young")
        compose.onNodeWithText("SAVE").performClick()
        compose.onNodeWithText("the stars are young").assertExists()

        entryButton("the stars are young", 1).performClick()
        compose.onNodeWithText("Forget this?").assertExists()
        // Limiting the match to the dialog keeps it from hitting any other "Delete" on screen.
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("the stars are young").assertDoesNotExist()
        assertTrue(AIPrivateMemory(ctx).obtenerPensamientos().isEmpty())
    }

    @Test
    fun userDataTabAddsAndImportsMemories() {
        presetKey()
        openMemory("YOUR PROFILE")
        compose.onNodeWithText("I don't have any memories of you yet.").assertExists()
        // Adding the memory first lets the import show that duplicates are skipped.
        compose.onNode(hasSetTextAction() and hasText("Ex: I like coffee without sugar")).performTextInput("I like green tea")
        compose.onNodeWithText("ADD MEMORY").performClick()
        compose.onNodeWithText("I like green tea").assertExists()

        val file = File(ctx.cacheDir, "memory.json").apply { writeText("""{"memorias": ["Born in Quito", "I like green tea"]}""") }
        compose.onNodeWithText("📥 IMPORT").performClick()
        pickFile(file)
        // Only "Born in Quito" is new, so the import reports one memory.
        waitForText("✓ 1 memories")
        compose.onNodeWithText("Born in Quito").assertExists()
        // The typed memory stays first and the imported one follows.
        assertEquals(JSONArray(listOf("I like green tea", "Born in Quito")).toString(), memories())
    }

    @Test
    fun vaultTabBacksUpRestoresAndRejectsJunk() {
        presetKey()
        // The thought is written before launch, so the backup must carry AI memory as well as user
        // memories.
        AIPrivateMemory(ctx).agregarPensamiento("waves")
        openMemory()
        addMemory("Lives by the sea")
        compose.onNodeWithText("My data").performClick()
        compose.onNodeWithText("Export all").performClick()
        waitForText("✓ Saved to Downloads: orion_backup_")
        @Suppress("DEPRECATION")
        val backup = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single { it.name.endsWith(".orion") }

        compose.onNodeWithText("🗑️ Delete all").performClick()
        compose.onNodeWithText("Yes, delete all").performClick()
        // The counter shows that "Delete all" cleared the user memories.
        compose.onNodeWithText("🧠 Memories: 0").assertExists()
        assertEquals("[]", memories())

        compose.onNodeWithText("Import").performClick()
        pickFile(backup)
        // After a file is picked, a dialog asks for the import mode. Replace is chosen here.
        compose.onNodeWithText("How to import?").assertExists()
        compose.onNodeWithText("Replace").performClick()
        waitForText("✓ Backup restored")
        assertEquals(JSONArray(listOf("Lives by the sea")).toString(), memories())
        assertEquals(listOf("waves"), AIPrivateMemory(ctx).obtenerPensamientos().map { it.first })

        compose.onNodeWithText("Import").performClick()
        // The mode dialog still appears for an invalid file, and the error is shown only after
        // Merge is chosen.
        pickFile(File(ctx.cacheDir, "junk.orion").apply { writeText("%%%") })
        compose.onNodeWithText("Merge").performClick()
        waitForText("✗ Invalid .orion file")
    }

    @Test
    fun vaultTabExportsAndImportsObsidianVault() {
        presetKey()
        AIPrivateMemory(ctx).agregarPensamiento("bows")
        openMemory()
        addMemory("Plays the cello")
        compose.onNodeWithText("My data").performClick()
        compose.onNodeWithText("Export to Obsidian").performClick()
        waitForText("✓ Saved to Downloads: orion_obsidian_")
        @Suppress("DEPRECATION")
        val zip = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles()!!.single { it.name.endsWith(".zip") }
        compose.onNodeWithText("YOUR PROFILE").performClick()
        // Index 1 is the entry's delete button; index 0 is edit.
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Plays the cello")))[1].performClick()
        compose.onNode(hasText("Delete") and hasAnyAncestor(isDialog())).performClick()
        assertEquals("[]", memories())
        // The AI memory is cleared directly, so the import must bring back "bows".
        AIPrivateMemory(ctx).borrarMemoria()
        compose.onNodeWithText("My data").performClick()

        compose.onNodeWithText("Import Obsidian vault").performClick()
        pickFile(zip)
        waitForText("✓ Obsidian vault imported")
        assertEquals(JSONArray(listOf("Plays the cello")).toString(), memories())
        assertEquals(listOf("bows"), AIPrivateMemory(ctx).obtenerPensamientos().map { it.first })
    }

    @Test
    fun chatSpeaksAsTheActiveLegacyUntilANewChat() {
        presetKey()
        // Creates the legacy directly with positional arguments. Only the name, relation,
        // occupation and catchphrase matter to the prompt checks below.
        LegacyEngine(ctx, null, object : LegacyCallback {}).createLegacy(LegacyEngine.LegacyProfile("memorial_1", LegacyEngine.LegacyType.MEMORIAL,
            "Abuela Rosa", "grandmother", null, LegacyEngine.LegacyMemories(null, null, "seamstress", emptyList(), emptyMap(), emptyList(),
                emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyMap()),
            LegacyEngine.LegacyPersonality("cheerful", "warm", "", listOf("ay mi niño"), null, "", emptyList()), emptyList(), 0, null, 0))
        openMemory("Legacy")
        compose.onNodeWithText("🕯️ Abuela Rosa").performClick()
        // Turning the mode off must clear the active-legacy banner before the legacy is selected
        // again.
        compose.onNodeWithText("Turn mode off").performClick()
        compose.onNodeWithText("Active legacy").assertDoesNotExist()
        compose.onNodeWithText("🕯️ Abuela Rosa").performClick()
        // Going back from the overlay returns to the chat, which now shows the active legacy.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("🕯️ Active legacy: Abuela Rosa").assertExists()
        // Sends a message and returns the first message's content from the next request the stub
        // server received. Each call takes one request, in the order they arrived.
        fun sendAndReadSystemPrompt(text: String): String {
            compose.onNodeWithText("Type here...").performTextInput(text)
            compose.onNodeWithTag("send").performClick()
            // The wait requires at least two nodes with the text and an IDLE state, so the request
            // has been sent and its reply handled before it is read.
            compose.waitUntil(5_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size >= 2 &&
                ViewModelProvider(compose.activity)[BrainViewModel::class.java].processingState == ProcessingState.IDLE }
            return JSONObject(testRule.stub.server.takeRequest().body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content")
        }
        val system = sendAndReadSystemPrompt("Hi grandma")
        // The prompt is the failure message, so a failing run shows the whole prompt.
        assertTrue(system, system.contains("Eres Abuela Rosa, grandmother") && system.contains("seamstress") && system.contains("ay mi niño"))

        compose.onNodeWithContentDescription("New chat").performClick()
        compose.onNodeWithText("🕯️ Active legacy: Abuela Rosa").assertDoesNotExist()
        // After a new chat the legacy is gone from the banner and from the system prompt.
        assertFalse(sendAndReadSystemPrompt("Hello").contains("Abuela Rosa"))
    }
}
