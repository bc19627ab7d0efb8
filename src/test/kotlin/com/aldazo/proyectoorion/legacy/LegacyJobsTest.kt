/*
 * Drives the legacy screens of MainActivity through Compose semantics nodes and checks what ends
 * up in the "legacies" JSON array of the "orion_legacy" shared preferences. Each test enters
 * through openLegacyMenu, and most first build a memorial legacy with createLovedOne before
 * exercising export, delete and import, the thirteen-step personal questionnaire, voice recording
 * and cloning, or a spoken conversation. Device parts are faked with Robolectric shadows: the file
 * picker answers through receiveResult, the microphone reads from a ShadowAudioRecord source, and
 * the exported file name is read back from the latest toast.
 */
package com.aldazo.proyectoorion.legacy

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.math.sin

/** The legacy jobs, driven through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LegacyJobsTest {
    /**
     * Not a rule by itself: it is chained inside rules, so OrionTestRule wraps the activity
     * launch, running its setup before it and its cleanup after it.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(OrionTestRule()).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * A missing key falls back to "[]", so before anything is saved this returns an empty array of
     * length 0, which is what the delete and required-question tests assert.
     */
    private fun stored(): JSONArray = JSONArray(context.getSharedPreferences("orion_legacy", 0).getString("legacies", "[]"))

    /**
     * Matches by substring and polls the semantics tree for up to 20 s by default, for steps that
     * finish asynchronously, such as the recording countdown or a network reply.
     */
    private fun waitForText(text: String, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The scroll is wrapped in runCatching because performScrollTo throws for a node outside any
     * scrollable container; the click happens either way.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    private fun openLegacyMenu() {
        click("LIVE MODE")
        compose.onNodeWithText("Legacy").performClick()
        // Precondition for every later step: the legacy list is on screen.
        compose.onNodeWithText("Legacies saved").assertExists()
    }

    /**
     * Memories are split one per line and sayings by commas, so these inputs give two keyMemories
     * and two commonExpressions, as the first test asserts.
     */
    private fun createLovedOne(name: String) {
        click("A loved one's legacy")
        compose.onNodeWithText("Their name").performTextInput(name)
        compose.onNodeWithText("What they were to you (mother, grandfather, friend...)").performTextInput("grandmother")
        compose.onNodeWithText("Memories you shared (one per line)").performTextInput("Sunday paella\nThe beach in August")
        compose.onNodeWithText("Things they used to say (separated by commas)").performTextInput("ay mi niño, paciencia")
        click("Save")
        // Saving leads straight to the voice step for the new legacy.
        compose.onNodeWithText("Give $name a voice").assertExists()
    }

    @Test
    fun lovedOneQuestionnaireCreatesAMemorialLegacy() {
        openLegacyMenu()
        createLovedOne("Rosa")
        val legacy = stored().getJSONObject(0)
        assertEquals("MEMORIAL", legacy.getString("type"))
        assertEquals("grandmother", legacy.getString("relationship"))
        assertEquals(listOf("Sunday paella", "The beach in August"),
            legacy.getJSONObject("memories").getJSONArray("keyMemories").let { a -> (0 until a.length()).map { a.getString(it) } })
        assertEquals(2, legacy.getJSONObject("personality").getJSONArray("commonExpressions").length())
    }

    @Test
    fun menuExportsDeletesAndImportsALegacy() {
        openLegacyMenu()
        createLovedOne("Rosa")
        // Skip leaves the voice step and returns to the list, where the new entry can be opened.
        click("Skip")
        click("Rosa")
        click("EXPORT")
        // The file name is whatever follows the Spanish toast prefix, resolved in the app's
        // external Documents directory.
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), ShadowToast.getTextOfLatestToast().toString().removePrefix("Legado exportado a: "))
        assertTrue(file.exists())
        // Captured before the delete, so the re-imported legacy can be compared with it string for
        // string.
        val exported = stored().getJSONObject(0).toString()
        click("DELETE")
        compose.onNodeWithText("No legacies yet").assertExists()
        assertEquals(0, stored().length())

        // A file that is not a legacy: the dialog stays open with the error
        val bad = File(context.cacheDir, "bad.json").apply { writeText("{\"hello\":1}") }
        // The bad file is valid JSON but not a legacy, so the import dialog must stay open and
        // report the error.
        click("IMPORT")
        pickFile(bad)
        compose.onNodeWithText("✗ JSON error in file").assertExists()
        pickFile(file)
        // The dialog title disappearing means the import was accepted and the dialog closed.
        compose.onNodeWithText("Import JSON").assertDoesNotExist()
        compose.onNodeWithText("Rosa").assertExists()
        compose.onNodeWithText("Talk").assertExists()
        assertEquals(exported, stored().getJSONObject(0).toString())
    }

    /**
     * The load button starts an activity for result; the shadow takes that intent and answers
     * RESULT_OK with a file Uri on the UI thread, and waitForIdle lets Compose recompose before
     * the caller asserts.
     */
    private fun pickFile(file: File) {
        compose.onNodeWithText("Load .json file").performClick()
        val activity = shadowOf(compose.activity)
        val started = activity.nextStartedActivityForResult
        compose.runOnUiThread { activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        compose.waitForIdle()
    }

    @Test
    fun createMyLegacyAsksThirteenQuestionsAndSavesAPersonalLegacy() {
        openLegacyMenu()
        compose.onNodeWithText("Your name").performTextInput("Ana")
        click("Create my legacy")
        compose.onNodeWithText("Ana's legacy").assertExists()
        // Step 6 cannot be skipped (see the last test), so it must have an answer; every step
        // missing from this map is skipped.
        val answers = mapOf(6 to "Be kind", 11 to "I love you all", 13 to "Thank you")
        for (step in 1..13) {
            compose.onNodeWithText("$step / 13").assertExists()
            val answer = answers[step]
            if (answer == null) { click("Skip"); continue }
            compose.onNodeWithText("Write here...").performTextInput(answer)
            // The last step's button reads Save instead of Continue.
            click(if (step == 13) "Save" else "Continue")
        }
        compose.onNodeWithText("Give Ana a voice").assertExists()
        val legacy = stored().getJSONObject(0)
        assertEquals("PERSONAL", legacy.getString("type"))
        assertEquals("Myself", legacy.getString("relationship"))
        assertEquals(listOf("general", "palabras_finales"),
            legacy.getJSONArray("messages").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("occasion") } })
        // Creating a personal legacy also records its id under temp_legacy_id in a separate
        // preferences file.
        val temp = context.getSharedPreferences("orion_legacy_temp", 0)
        assertEquals(legacy.getString("id"), temp.getString("temp_legacy_id", null))
    }

    @Test
    fun voiceIsRecordedClonedAndStoredOnTheLegacy() {
        // Granted up front so recording starts without a permission prompt.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openLegacyMenu()
        createLovedOne("Rosa")
        click("Record voice")
        // The counter reaching 60 / 60 s and the button label coming back mark the end of a full
        // recording.
        waitForText("60 / 60 s")
        waitForText("Record voice")
        // With no key saved yet, the first Clone voice opens the ElevenLabs settings; after the
        // key is saved the second attempt clones and returns to the list.
        click("Clone voice")
        waitForText("Configure ElevenLabs", 5_000)
        compose.onNodeWithText("API Key *").performTextInput("xi-test-key")
        compose.onNodeWithText("Save").performClick()
        click("Clone voice")
        waitForText("Legacies saved")
        val voiceId = stored().getJSONObject(0).getString("voiceId")
        // The "null" check catches a JSON null, which getString reads back as the text "null".
        assertTrue(voiceId.isNotBlank() && voiceId != "null")
        // Inner voice reads the key saved here
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        click("Your Inner Voice")
        // No settings prompt here shows that Inner Voice reuses the key saved from the legacy
        // screen.
        compose.onNodeWithText("Configure ElevenLabs").assertDoesNotExist()
    }

    @Test
    fun talkingWithALegacyRunsTheConversationAndCountsIt() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone: 1.5 s of a 220 Hz voice, then silence
        var startedAt = 0L
        // Serves 16-bit little-endian PCM: 8000 × sin(2π·220·i/16000) per sample while voiced. For
        // example, i = 0 gives 0, and 8000 is written as low byte 0x40, high byte 0x1F. The clock
        // starts at the first read, not at the start of the test, so the app gets 1.5 s of tone
        // whenever it begins listening; the 20 ms sleep paces reads like a real device and each
        // call fills the whole buffer.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                if (startedAt == 0L) startedAt = System.currentTimeMillis()
                val voiced = System.currentTimeMillis() - startedAt < 1500
                for (i in 0 until sizeInBytes / 2) {
                    val v = if (voiced) (8000 * sin(2 * Math.PI * 220 * i / 16000)).toInt() else 0
                    audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                Thread.sleep(20)
                return sizeInBytes
            }
        })
        openLegacyMenu()
        createLovedOne("Rosa")
        click("Skip")
        click("Rosa")
        click("Talk")
        // This test saves no key beforehand, so Talk first asks for one; saving it starts the
        // conversation.
        compose.onNodeWithText("API Key *").performTextInput("xi-test-key")
        compose.onNodeWithText("Save").performClick()
        waitForText("Rosa: Hi, it's Rosa. It's so good to hear you.")
        // Only the start of the user's line and of the reply is matched.
        waitForText("You: (")
        waitForText("Rosa: You said (")
        click("End conversation")
        compose.onNodeWithText("Legacies saved").assertExists()
        // Ending the conversation adds one to conversationCount on the stored legacy.
        assertEquals(1, stored().getJSONObject(0).getInt("conversationCount"))
        // ShadowAudioRecord's source is static, so it is removed to keep the fake microphone out
        // of later tests.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun requiredQuestionsCannotBeSkippedNorPassedWithBlanks() {
        openLegacyMenu()
        compose.onNodeWithText("Your name").performTextInput("Ana")
        click("Create my legacy")
        // Steps 1 to 5 can be skipped; step 6 is required.
        repeat(5) { click("Skip") }
        compose.onNodeWithText("6 / 13").assertExists()
        compose.onNodeWithText("Required").assertExists()
        compose.onNodeWithText("Skip").assertDoesNotExist()
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Whitespace and newlines alone do not count as an answer, so Continue stays disabled.
        compose.onNodeWithText("Write here...").performTextInput("   \n ")
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // The placeholder is gone once the field holds text, so the field is found by its current
        // contents; appending "Be kind" makes it non-blank.
        compose.onNodeWithText("   \n ").performTextInput("Be kind")
        click("Continue")
        compose.onNodeWithText("7 / 13").assertExists()
        // Nothing is stored until the questionnaire is finished.
        assertEquals(0, stored().length())
    }
}
