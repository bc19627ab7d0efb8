/*
 * Compose tests that drive MainActivity's live mode against the stub server: cloud key setup and
 * routing, the realtime voice assistant, recording and cloning an inner voice, and the essence
 * conversation. Robolectric shadows replace the hardware. Mic feeds synthetic 16-bit PCM to audio
 * recording, and a ShadowAudioTrack listener adds up the bytes the app plays into played, which
 * tests poll to know that audio came out. setUp grants the record permission and adds the
 * listener. tearDown removes both the mic source and the listener, so they do not leak into the
 * next test.
 */
package com.aldazo.proyectoorion.vivo

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import com.aldazo.proyectoorion.data.ConversationData
import com.aldazo.proyectoorion.data.DataManager
import com.aldazo.proyectoorion.models.CloudProvider
import com.aldazo.proyectoorion.vivo.essence.EssenceCallback
import com.aldazo.proyectoorion.vivo.essence.VoiceEssenceEngine
import com.aldazo.proyectoorion.vivo.legacy.getLegacyStrings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin

/** The live-mode jobs, driven through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class VivoJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()
    private val orion = OrionTestRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(orion).around(compose)

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Atomic so that waitUntil sees counts added by whatever thread writes the app's audio.
     */
    private val played = AtomicInteger()
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> played.addAndGet(data.size) }

    /** Microphone: silence, or a 440 Hz tone for the next [speakReads] reads; paced like a real one when [rate] > 0. */
    private class Mic(private val rate: Int) : ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the test sets it while the app reads the microphone on its own thread.
         */
        @Volatile var speakReads = 0
        private var t = 0L
        override fun readInByteArray(buffer: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // Sleeps as long as size bytes last at rate samples per second with 2 bytes per
            // sample: 4800 bytes at 24000 Hz take 100 ms.
            if (rate > 0) Thread.sleep(size * 1000L / (rate * 2))
            // Each read call uses up one loud read, whatever its size.
            val loud = speakReads > 0
            if (loud) speakReads--
            for (i in 0 until size / 2) {
                // t keeps running across reads, so the tone's phase is continuous. With rate 0 the
                // tone never stops and is computed against 44100.
                val v = if (loud || rate == 0) (8000 * sin(2 * PI * 440 * t / (if (rate > 0) rate else 44100).toDouble())).toInt() else 0
                t++
                buffer[offset + 2 * i] = v.toByte(); buffer[offset + 2 * i + 1] = (v shr 8).toByte()
            }
            // Always fills and reports the whole request, so the app never sees a short read.
            return size
        }
    }

    @Before
    fun setUp() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioTrack.addAudioDataListener(speaker)
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        ShadowAudioTrack.removeAudioDataListener(speaker)
    }

    /**
     * The default wait is 20 seconds, longer than elsewhere, because these flows involve network
     * round trips and paced audio.
     */
    private fun waitForText(text: String, timeout: Long = 20_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolling first lets the click reach items below the visible part of the screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Opens the inner-voice entry and saves an ElevenLabs key through its setup form.
     */
    private fun enterElevenLabsKey() {
        click("LIVE MODE")
        compose.onNodeWithText("Your Inner Voice").performClick()
        compose.onNodeWithText("Configure ElevenLabs").assertExists()
        compose.onNodeWithText("API Key *").performTextInput("xi-test-key")
        compose.onNodeWithText("Save").performClick()
    }

    @Test
    fun menuTakesTheOpenAiKeyThroughCloudSetupAndRoutes() {
        click("LIVE MODE")
        compose.onNodeWithText("Voice Assistant").performClick()
        compose.onNodeWithText("Setup OpenAI").performClick()
        compose.onNodeWithText("Your API Key").performTextInput("sk-cloud")
        click("ACCESS SYSTEM")
        compose.onNodeWithText("Choose how you want to connect").assertExists() // back at VIVO, not CHAT
        compose.onNodeWithText("✓ Configured").assertExists()
        // The key typed in the cloud setup is stored as the OpenAI key.
        assertEquals("sk-cloud", DataManager(context).getApiKey(CloudProvider.OPENAI))
        compose.onNodeWithText("Legacy").performClick()
        compose.onNodeWithText(getLegacyStrings("EN").noLegacies).assertExists()
    }

    @Test
    fun assistantAsksForTheKeyLoadsMemoryAndTalks() {
        // Two stored memories, which the assistant screen reports as "2 facts".
        DataManager(context).guardarMemoria("""{"memorias":["likes jazz","lives in Madrid"]}""")
        // A paced mic, so speech arrives in real time as the assistant expects.
        val mic = Mic(24000).also { ShadowAudioRecord.setSource(it) }
        click("LIVE MODE")
        compose.onNodeWithText("Voice Assistant").performClick()
        compose.onNodeWithText("Requires OpenAI API Key").assertExists()
        compose.onNodeWithText("API Key OpenAI *").performTextInput("sk-test-key")
        compose.onNodeWithText("Save").performClick()
        // The key is saved before the session connects.
        assertEquals("sk-test-key", DataManager(context).getApiKey(CloudProvider.OPENAI))

        waitForText("2 facts")
        waitForText("Observing")
        compose.onNodeWithText("CONNECTION: CONNECTED", ignoreCase = true).assertExists()
        // Ten loud reads form one spoken turn, which shows up as a transcript and then as a reply.
        mic.speakReads = 10
        waitForText("You: (1.0 s, ")
        waitForText("Orion: I heard (1.0 s, ")
        // The reply's audio must reach the speaker, not only its text.
        compose.waitUntil(10_000) { played.get() > 0 }

        waitForText("Observing")
        // A long press sends the assistant to sleep and closes the connection.
        compose.onNodeWithText("Observing").performTouchInput { longClick() }
        waitForText("Dormant")
        compose.onNodeWithText("CONNECTION: DISCONNECTED", ignoreCase = true).assertExists()

        compose.onNodeWithText("Affordable", substring = true).performScrollTo().performClick()
        // Waking opens a new connection, and it should use the cheaper model chosen just before.
        click("Dormant") // tap to wake, now on the low-quality model
        waitForText("Observing")
        // Drains every request the stub recorded: a 1 ms wait returns null once none are left,
        // which ends the sequence.
        val models = generateSequence { orion.stub.server.takeRequest(1, TimeUnit.MILLISECONDS) }
            .mapNotNull { it.requestUrl?.queryParameter("model") }.toList()
        // Exactly two realtime connections were made, first with the default model and then with
        // the cheaper one.
        assertEquals(listOf("gpt-4o-realtime-preview", "gpt-4o-mini-realtime-preview"), models)
    }

    @Test
    fun innerVoiceRecordsClonesAnalysesPlaysAndDeletes() {
        // An unpaced, always-loud mic, so recording reaches its target quickly.
        ShadowAudioRecord.setSource(Mic(0))
        // Saved chat lines give the speech analysis its text; three of them share the opening
        // "Pues la verdad".
        DataManager(context).saveConversation("c1", ConversationData(listOf(
            "Pues la verdad es que hoy fue un buen día." to true, "Me alegro." to false,
            "Pues la verdad es que mañana vuelvo a entrenar!" to true, "¿Y tú qué harías?" to true), emptyMap()))
        enterElevenLabsKey()
        assertEquals("xi-test-key", DataManager(context).getElevenLabsKey())

        compose.onNodeWithText("Nombre de voz").performTextInput("Ana")
        // The clone button stays disabled until enough audio is recorded.
        compose.onNodeWithText("Crear clon de voz").assertIsNotEnabled() // under 30 s
        click("Grabar mi voz")
        waitForText("✓ Ideal alcanzado")
        click("Crear clon de voz")
        waitForText("Tu Perfil de Esencia")
        val profile = VoiceEssenceEngine.loadProfile(context)!!
        assertEquals("Ana", profile.voiceName)
        assertEquals(120, profile.durationSec)
        // The raw recording is deleted once the clone is made.
        assertTrue(!File(context.filesDir, "essence_recording.wav").exists())

        click("Analizar mi forma de hablar")
        waitForText("Forma de pensar: curioso")
        val analysed = VoiceEssenceEngine.loadProfile(context)!!.linguisticProfile
        // The shared sentence opening becomes the single pattern, cut to two words.
        assertEquals(listOf("pues la…"), analysed.sentencePatterns)
        assertTrue(analysed.commonPhrases.containsAll(listOf("la verdad", "pues la verdad")))

        val sample = File(context.cacheDir, "essence_sample.mp3")
        // Registers the sample path with ShadowMediaPlayer, with a 1000 ms duration and no
        // preparation delay, so playback can start on it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sample.path), ShadowMediaPlayer.MediaInfo(1000, 0))
        click("Escuchar mi voz")
        // Playback first downloads the sample, so the wait ends once the file has content.
        compose.waitUntil(10_000) { sample.length() > 0 }

        click("Eliminar perfil")
        // Confirms the deletion in the dialog.
        compose.onNodeWithText("Eliminar").performClick()
        waitForText("Sin configurar")
        assertNull(VoiceEssenceEngine.loadProfile(context))
    }

    @Test
    fun essenceModeCreatesTheAgentAndConverses() {
        // A saved profile with a voice id makes entering the key go straight to the essence
        // conversation. Quiet ignores the engine's callbacks.
        VoiceEssenceEngine(context, "xi-test-key", Quiet).apply {
            essenceProfile = VoiceEssenceEngine.EssenceProfile("voice123", "Ana", "Ana",
                VoiceEssenceEngine.LinguisticProfile(listOf("la verdad"), emptyList(), emptyList(), "natural", "curioso", "natural", emptyMap()),
                listOf("Pues la verdad es que sí."), 0L, 40)
            saveProfile()
        }
        // A paced mic at 16 kHz for the conversation.
        val mic = Mic(16000).also { ShadowAudioRecord.setSource(it) }
        enterElevenLabsKey()

        waitForText("Hi, Ana. I am your inner voice.")
        waitForText("Escuchando...")
        // The greeting's audio reaches the speaker before the test speaks.
        compose.waitUntil(10_000) { played.get() > 0 }
        mic.speakReads = 10
        waitForText("You said (1.0 s, ")
        compose.onAllNodesWithText("(1.0 s, ", substring = true).assertCountEquals(2) // transcript and reply

        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        // Back leaves the conversation and returns to the live-mode menu.
        waitForText("Choose how you want to connect")
    }

    /**
     * Every callback does nothing, since this engine is used only to save a profile.
     */
    private object Quiet : EssenceCallback {
        override fun onRecordingStarted() {}; override fun onRecordingStopped(totalSeconds: Int) {}
        override fun onRecordingProgress(seconds: Int, targetSeconds: Int) {}; override fun onProcessingStarted(message: String) {}
        override fun onAnalysisComplete(patterns: VoiceEssenceEngine.LinguisticProfile) {}; override fun onVoiceCloned(voiceId: String, voiceName: String) {}
        override fun onProfileLoaded(profile: VoiceEssenceEngine.EssenceProfile) {}; override fun onProfileDeleted() {}; override fun onError(error: String) {}
    }
}
