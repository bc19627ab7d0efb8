package com.aldazo.proyectoorion.chat

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import com.aldazo.proyectoorion.data.AIPrivateMemory
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.data.getStringsForLanguage
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.viewmodel.BrainViewModel
import com.aldazo.proyectoorion.viewmodel.ProcessingState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/** The four jobs, from ENGINE_SELECT against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val testRule = OrionTestRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(testRule).around(compose)

    private val ctx: Context get() = testRule.context
    private val ui = getStringsForLanguage("EN")

    private fun openChat(provider: CloudProvider) {
        DataManager(ctx).saveApiKey(provider, "key-test")
        compose.onNodeWithText(ui.cloudEngine).performClick()
        compose.onNodeWithText(provider.displayName).performScrollTo().performClick()
    }

    private fun send(text: String) {
        compose.onNodeWithText(ui.typeHere).performTextInput(text)
        compose.onNodeWithTag("send").performClick()
    }

    /** Waits for [count] nodes with [text] and for the app to finish the message: memory and conversation stored. */
    private fun waitForTexts(text: String, count: Int) = compose.waitUntil(5_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size >= count &&
            ViewModelProvider(compose.activity)[BrainViewModel::class.java].processingState == ProcessingState.IDLE
    }

    @Test
    fun setUpAProviderItsKeyAndItsModel() {
        compose.onNodeWithText(ui.cloudEngine).performClick()
        CloudProvider.values().forEach { compose.onNodeWithText(it.displayName).performScrollTo().assertExists() }
        compose.onNode(hasText("Claude") and hasText(ui.notConfigured)).assertExists()

        compose.onNodeWithText("Claude").performScrollTo().performClick()
        compose.onNodeWithText(ui.accessSystem).assertIsNotEnabled()
        compose.onNodeWithText(ui.yourApiKey).performTextInput("sk-ant-123")
        compose.onNodeWithText(ui.accessSystem).performClick()
        compose.onNodeWithText(ui.welcomeMsg).assertExists()
        assertEquals("sk-ant-123", DataManager(ctx).getApiKey(CloudProvider.CLAUDE))

        compose.onNodeWithText("Claude 3.5 Haiku").performClick()
        compose.onNodeWithText("Claude Sonnet 4").performClick()
        compose.onNodeWithText(ui.welcomeMsg).assertExists()
        compose.onNodeWithText("Claude Sonnet 4").assertExists()
        compose.onNodeWithText(ui.changeProvider).performClick()
        compose.onNode(hasText("Claude") and hasText(ui.configuredStatus)).assertExists()
    }

    @Test
    fun chatWithACloudModelPersistsTheConversation() {
        openChat(CloudProvider.OPENAI)
        send("Hello, Orion")
        waitForTexts("Hello, Orion", 2)
        // The message action copies the reply's text
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasAnyChild(hasText("Hello, Orion")))).onFirst().performClick()
        val clipboard = compose.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("Hello, Orion", clipboard.primaryClip!!.getItemAt(0).text)
        val preview = DataManager(ctx).getConversationPreviews().first()
        assertEquals("Hello, Orion", preview.title)
        assertEquals(listOf("Hello, Orion" to true, "Hello, Orion" to false), DataManager(ctx).loadConversation(preview.id)!!.messages)
        val request = JSONObject(testRule.stub.server.takeRequest().body.readUtf8())
        assertEquals("gpt-4o-mini", request.getString("model"))

        compose.onNodeWithContentDescription(ui.newConversation).performClick()
        compose.onNodeWithText(ui.welcomeMsg).assertExists()
        compose.onNodeWithText("Hello, Orion").assertDoesNotExist()
    }

    @Test
    fun tagsInARepliesBecomeMemoryAndAreHidden() {
        openChat(CloudProvider.DEEPSEEK)
        send("Noted [RECUERDO: I like green tea] [PENSAMIENTO: the user likes tea] <think>hmm</think>")
        waitForTexts("Noted", 1)
        assertTrue(DataManager(ctx).cargarMemoria()!!.contains("I like green tea"))
        assertEquals(listOf("the user likes tea"), AIPrivateMemory(ctx).obtenerPensamientos().map { it.first })

        send("And now?")
        waitForTexts("And now?", 2)
        testRule.stub.server.takeRequest()
        val system = JSONObject(testRule.stub.server.takeRequest().body.readUtf8()).getJSONArray("messages").getJSONObject(0).getString("content")
        assertTrue(system.contains("I like green tea") && system.contains("the user likes tea") && system.contains("[RECUERDO:"))

        compose.onNodeWithContentDescription(ui.memoryTitle).performClick()
        compose.onNodeWithText(ui.mindTitle).assertExists()
        // The overlay takes the tap meant for the chat's "new conversation" beneath it
        compose.onNodeWithContentDescription(ui.newConversation).performClick()
        assertEquals(2, compose.onAllNodes(hasText("And now?")).fetchSemanticsNodes().size)
    }

    @Test
    fun attachAnImageSendItAndSaveIt() {
        openChat(CloudProvider.GEMINI)
        // Picked files are served by the app's FileProvider, from the cache
        val files = ctx
        val photo = File(files.cacheDir, "photo.png").also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        val junk = File(files.cacheDir, "notes.bin").apply { writeBytes(byteArrayOf(5)) }
        fun pick(option: String, file: File) {
            compose.onNodeWithContentDescription(ui.attachFileTitle).performClick()
            compose.onNodeWithText(option).performClick()
            compose.runOnIdle {
                val shadow = shadowOf(compose.activity)
                val uri = FileProvider.getUriForFile(files, "${files.packageName}.fileprovider", file)
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
        }
        pick(ui.addFromFiles, junk)
        assertEquals("Este modelo no soporta archivos de tipo UNKNOWN", ShadowToast.getTextOfLatestToast())

        pick(ui.addFromGallery, photo)
        compose.onNodeWithText("📎 photo.png").assertExists()
        send("What is this?")
        waitForTexts("What is this?", 2)
        val part = JSONObject(testRule.stub.server.takeRequest().body.readUtf8())
            .getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getJSONObject("inline_data")
        assertEquals("image/png", part.getString("mime_type"))
        assertTrue(Base64.getDecoder().decode(part.getString("data")).contentEquals(photo.readBytes()))

        compose.onNodeWithContentDescription(ui.imageSavedSuccess).performClick()
        // The save resumes on Dispatchers.Main: Robolectric's paused main looper runs it only when idled
        compose.waitUntil(5_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.shownToastCount() > 1 }
        assertEquals(ui.imageSavedSuccess, ShadowToast.getTextOfLatestToast())
        @Suppress("DEPRECATION")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Orion").listFiles()!!.maxBy { it.lastModified() }
        assertTrue(saved.name.endsWith(".png") && saved.readBytes().contentEquals(photo.readBytes()))
    }
}
