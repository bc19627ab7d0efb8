/*
 * UI tests of the local models screen, driven through MainActivity. Downloads go through the
 * system DownloadManager, whose Robolectric shadow lets a test set the request's size, progress
 * and status and then watch the card text follow. Chat tests skip the download by writing tiny
 * GGUF files straight into filesDir/models, with the native library prepared once for the class.
 */
package com.aldazo.proyectoorion.local

import android.app.DownloadManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import com.aldazo.proyectoorion.models.AVAILABLE_MODELS
import com.aldazo.proyectoorion.models.getLocalModelById
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** LOCAL_MODELS: download (Robolectric's DownloadManager is the device), use (chat offline) and delete a model. */
@RunWith(RobolectricTestRunner::class)
class LocalModelsTest {
    companion object {
        /**
         * Runs once before any test, because chatting loads the tiny models through the native
         * library.
         */
        @BeforeClass @JvmStatic
        fun prepareJvmHost() = TinyGguf.prepareNative(File("target/jllama"))
    }

    private val orion = OrionTestRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(orion).around(compose)

    // The first card of the list
    private val model = AVAILABLE_MODELS.first()

    /**
     * Exact text match, unlike a substring search, polled for up to 10 s.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Taps the first card's DOWNLOAD button; "Downloading: 0%" confirms the request was queued,
     * and the manager comes from the same context so its shadow holds that request.
     */
    private fun startDownload(): DownloadManager {
        compose.onNodeWithText("LOCAL (OFFLINE)").performClick()
        compose.onAllNodesWithText("DOWNLOAD")[0].performClick()
        waitForText("Downloading: 0%")
        return orion.context.getSystemService(DownloadManager::class.java)!!
    }

    /**
     * Reads the id from the first row of an unfiltered query, so it only fits when a single
     * download is queued.
     */
    private fun onlyRequest(downloadManager: DownloadManager) = shadowOf(
        shadowOf(downloadManager).getRequest(
            downloadManager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        )
    )

    @Test
    fun downloadShowsProgressKeepsTheModelThenDeletesIt() {
        val request = onlyRequest(startDownload())
        assertEquals(model.downloadUrl, request.uri.toString())

        // 250 of 1000 bytes is 25%, the text the card must show.
        request.totalSize = 1000
        request.bytesSoFar = 250
        request.status = DownloadManager.STATUS_RUNNING
        waitForText("Downloading: 25%")

        // The destination file needs to exist before the download is marked successful; after
        // success the app keeps it as filesDir/models/<fileName> and the original path is gone.
        val downloaded = File(request.destination.path!!)
        downloaded.writeText("GGUF")
        request.bytesSoFar = 1000
        request.status = DownloadManager.STATUS_SUCCESSFUL
        waitForText("USE")
        val kept = File(orion.context.filesDir, "models/${model.fileName}")
        assertTrue(kept.exists())
        assertFalse(downloaded.exists())
        compose.onNodeWithText("1 downloaded", substring = true).assertExists()

        compose.onNodeWithText("DELETE").performClick()
        waitForText("DOWNLOAD")
        // After the delete, every catalogue card offers DOWNLOAD again.
        assertEquals(AVAILABLE_MODELS.size, compose.onAllNodesWithText("DOWNLOAD").fetchSemanticsNodes().size)
        assertFalse(kept.exists())
    }

    @Test
    fun usesADownloadedModelAndChatsOffline() {
        // A BASIC model is read-only; a STANDARD one writes memory
        val model = getLocalModelById("qwen2.5-0.5b")!!
        // The 1.5B model is the STANDARD one.
        val standard = getLocalModelById("qwen2.5-1.5b")!!
        // Written straight into the models folder, so both cards show USE without downloading.
        listOf(model, standard).forEach { TinyGguf.write(File(orion.context.filesDir, "models").apply { mkdirs() }.resolve(it.fileName)) }
        compose.onNodeWithText("LOCAL (OFFLINE)").performClick()
        // Opens the first USE card; the name check below confirms it is the BASIC model.
        compose.onAllNodesWithText("USE")[0].performScrollTo().performClick()
        waitForText("📖 Read-only mode")
        compose.onNodeWithText("⚠️ Local models do NOT save memory automatically").assertExists()
        compose.onNodeWithText(model.name).assertExists()

        // The chat screen has a single text field, and the send button is found by its tag.
        compose.onNode(hasSetTextAction()).performTextInput("hola mundo")
        compose.onNodeWithTag("send").performClick()
        // The "Thinking..." line stays until the local answer is complete
        compose.waitUntil(60_000) { compose.onAllNodesWithText("Thinking...").fetchSemanticsNodes().isEmpty() }
        // The activity is the ViewModelStoreOwner, so this is the same instance the screen writes
        // to.
        val viewModel = ViewModelProvider(compose.activity)[BrainViewModel::class.java]
        // One entry for the user's message and one for the reply.
        assertEquals(2, viewModel.messages.size)
        val reply = viewModel.messages[1].first
        assertTrue(reply.isNotBlank())
        compose.onNodeWithText(reply).assertExists()

        // Back from a local chat goes to the local models
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("SELECT MODEL")
        // The second USE card is the STANDARD model; the selection screen disappearing means it
        // loaded.
        compose.onAllNodesWithText("USE")[1].performScrollTo().performClick()
        compose.waitUntil(60_000) { compose.onAllNodesWithText("SELECT MODEL").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText(standard.name).assertExists()
        // A STANDARD model writes memory, so neither read-only notice is shown.
        compose.onNodeWithText("📖 Read-only mode").assertDoesNotExist()
        compose.onNodeWithText("⚠️ Local models do NOT save memory automatically").assertDoesNotExist()
    }

    @Test
    fun failedOrRemovedDownloadClearsTheState() {
        val downloadManager = startDownload()
        val request = onlyRequest(downloadManager)
        // A failed download must clear the progress text and leave no model file behind.
        request.status = DownloadManager.STATUS_FAILED
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Downloading:", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(AVAILABLE_MODELS.size, compose.onAllNodesWithText("DOWNLOAD").fetchSemanticsNodes().size)
        assertFalse(File(orion.context.filesDir, "models/${model.fileName}").exists())

        // Cancelled from the system's download list: its row is gone, and the state clears as well
        compose.onAllNodesWithText("DOWNLOAD")[0].performClick()
        waitForText("Downloading: 0%")
        // Starts before the first row and collects every queued id, so all the rows are removed,
        // as a user would cancel them from the system list.
        val ids = downloadManager.query(DownloadManager.Query()).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.toList()
        }
        downloadManager.remove(*ids.toLongArray())
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Downloading:", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals(AVAILABLE_MODELS.size, compose.onAllNodesWithText("DOWNLOAD").fetchSemanticsNodes().size)
    }
}
