package com.aldazo.proyectoorion

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.aldazo.proyectoorion.data.SupportedLanguages
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(OrionTestRule(language = null)).around(compose)

    @Test
    fun languageChoiceSetsStringsNavigatesAndSurvivesRestart() {
        SupportedLanguages.forEach { compose.onNodeWithText("${it.flag}  ${it.nativeName}").performScrollTo().assertExists() }
        compose.onNodeWithText("🇺🇸  English").performScrollTo().performClick()
        compose.onNodeWithText("SELECT ENGINE").assertExists()
        compose.onNodeWithText("CLOUD (ONLINE)").performClick()
        compose.onNodeWithText("SELECT ENGINE").assertDoesNotExist()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("SELECT ENGINE").assertExists()

        compose.activityRule.scenario.close()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("LOCAL (OFFLINE)").assertExists()
        }
    }
}
