/*
 * Draws the two opening screens as full-height, scrollable columns on a black background, each
 * made of tappable cards. The language screen builds one card per entry of SupportedLanguages and
 * hands the chosen code to its caller. The engine screen reads its texts from
 * BrainViewModel.uiStrings and turns each tap into a Screen destination passed to onNavigate. Both
 * screens draw their cards with the private OptionCard, so a change there alters every option.
 */
package com.aldazo.proyectoorion.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.Screen
import com.aldazo.proyectoorion.data.SupportedLanguages
import com.aldazo.proyectoorion.ui.orionBlack
import com.aldazo.proyectoorion.ui.orionBlue
import com.aldazo.proyectoorion.ui.orionCyan
import com.aldazo.proyectoorion.ui.orionDarkGrey
import com.aldazo.proyectoorion.ui.orionGreen
import com.aldazo.proyectoorion.ui.orionOrange
import com.aldazo.proyectoorion.ui.orionPurple
import com.aldazo.proyectoorion.ui.orionText
import com.aldazo.proyectoorion.viewmodel.BrainViewModel

/** LANGUAGE: the eight supported languages; choosing one sets the UI strings of the whole app. */
@Composable
fun ScreenLanguage(onLanguageChosen: (String) -> Unit) {
    // verticalScroll comes before padding, so the 24dp margin lies inside the scrolling content
    // and moves with it, while the black background stays fixed behind the full screen.
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("O.R.I.O.N.", color = orionPurple, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        // The callback gets only language.code. Saving it and swapping the UI strings is left to
        // the caller, since this screen holds no state.
        SupportedLanguages.forEach { language ->
            OptionCard("${language.flag}  ${language.nativeName}", language.name, orionCyan) { onLanguageChosen(language.code) }
        }
    }
}

/** ENGINE_SELECT: cloud, local, live mode and the nearby emergency mesh, with the privacy notices. */
@Composable
fun ScreenEngineSelect(viewModel: BrainViewModel, onNavigate: (Screen) -> Unit) {
    // uiStrings is Compose state that setLanguage replaces, so after a language change this screen
    // recomposes with the new texts.
    val ui = viewModel.uiStrings
    Column(
        Modifier.fillMaxSize().background(orionBlack).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("O.R.I.O.N.", color = orionPurple, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(ui.onboardingSubtitle, color = orionText, fontSize = 14.sp)
        // These cards only call onNavigate. Nothing here selects a provider or model in the
        // ViewModel.
        OptionCard(ui.cloudEngine, ui.cloudEngineDesc, orionBlue) { onNavigate(Screen.CLOUD_PROVIDERS) }
        // Each privacy notice sits right below the card it refers to, so reordering cards means
        // moving their notices too.
        Text("${ui.privacyTitle}: ${ui.privacyCloudMsg}", color = orionOrange, fontSize = 12.sp)
        OptionCard(ui.localEngine, ui.localEngineDesc, orionGreen) { onNavigate(Screen.LOCAL_MODELS) }
        Text("${ui.privacyLocalTitle}: ${ui.privacyLocalMsg}", color = orionGreen, fontSize = 12.sp)
        OptionCard(ui.liveMode, ui.liveModeDesc, orionPurple) { onNavigate(Screen.VIVO) }
        OptionCard(ui.nearbyMode, ui.nearbyModeDesc, orionOrange) { onNavigate(Screen.EMERGENCY) }
    }
}

@Composable
private fun OptionCard(title: String, description: String, accent: Color, onClick: () -> Unit) {
    // The clickable modifier is on the full-width Surface, so a tap anywhere across the card runs
    // onClick.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = orionDarkGrey,
    ) {
        Column(Modifier.padding(16.dp)) {
            // Only the title takes the accent colour; the description always uses orionText.
            Text(title, color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(description, color = orionText, fontSize = 13.sp)
        }
    }
}
