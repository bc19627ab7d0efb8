package com.aldazo.proyectoorion.emergency

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.aldazo.proyectoorion.MainActivity
import com.aldazo.proyectoorion.OrionTestRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmergencyScreenTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(OrionTestRule()).around(compose)

    private var peer: MeshEmergency? = null

    @Before fun setUp() = resetEmergency()
    @After fun tearDown() { peer?.deactivate(); resetEmergency() }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun activateAndSendPublicAndPrivateMessagesFromTheScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        compose.onNodeWithText("NEARBY MODE").performScrollTo().performClick()
        compose.onNodeWithText("Mesh is off").assertExists()
        compose.onNodeWithText("Activate mesh").performClick()
        val service = runStartedService()
        waitForText("Deactivate")

        // Another phone nearby, met over loopback
        val other = mesh("peer").also { peer = it }
        runBlocking { MeshEmergency.getInstance(app).connectTcp("127.0.0.1", other.myId, other.port) }
        waitForText("Connected devices: 1", substring = true)

        send("Need water at the school")
        await("public message arrives") { other.messages.value.any { it.text == "Need water at the school" && !it.enc } }
        waitForText("Need water at the school", substring = true)

        compose.onNodeWithText("🔒 ${other.myName}").performClick()
        compose.onNodeWithText("To: ${other.myName}").assertExists()
        send("I am in room 12")
        await("private message arrives") { other.messages.value.any { it.text == "I am in room 12" && it.enc } }

        other.sendPublic("On my way")
        waitForText("${other.myName}: On my way")

        compose.onNodeWithText("Deactivate").performClick()
        runStartedService(service)
        waitForText("Mesh is off")
        assertFalse(EmergencyService.shouldBeActive(app))
        assertTrue(compose.onAllNodes(hasText("I am in room 12", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }
}
