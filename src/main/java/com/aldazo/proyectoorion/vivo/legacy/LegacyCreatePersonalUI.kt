/*
 * Runs a thirteen-question Compose wizard that collects one free-text answer per step and, on the
 * last step, turns all answers into memories, a personality and a list of messages handed to
 * onComplete. ScreenCreatePersonalLegacy keeps the step index and the thirteen answer strings as
 * remembered state. The header shows the position and progress and steps backwards, while a single
 * step pane renders the current question and routes its text field to the matching answer
 * variable. Both the Continue button and the keyboard Done action go through handleComplete, which
 * either advances one step or builds the result. Required steps block advancing while blank and
 * hide the skip button.
 */
package com.aldazo.proyectoorion.vivo.legacy

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colour palette for this screen; Black, Gold, White, Grey and DarkGrey are internal, so other
 * files in the module can use them, while the rest stay private to this file.
 */
internal val Black = Color(0xFF000000)
private val DeepGold = Color(0xFF1A1500)
internal val Gold = Color(0xFFD4AF37)
private val LightGold = Color(0xFFFFD700)
internal val White = Color(0xFFFAFAFA)
internal val Grey = Color(0xFF666666)
internal val DarkGrey = Color(0xFF1A1A1A)
private val Green = Color(0xFF58D68D)

/**
 * ScreenCreatePersonalLegacy
 *
 * Flujo de 13 preguntas:
 *
 *   1. A qué me dedico
 *   2. Mis pasatiempos (separados por coma)
 *   3. Resumen de personalidad
 *   4. Cómo muestro el cariño
 *   5. Frase que me caracteriza
 *   6. Consejo breve (OBLIGATORIO)
 *   7. Mi mejor momento
 *   8. Qué me hace feliz
 *   9. Mi recuerdo favorito
 *  10. Valores importantes (separados por coma)
 *  11. Mensaje para los que quiero (OBLIGATORIO)
 *  12. Mensaje para momentos difíciles
 *  13. Palabras finales (OBLIGATORIO)
 */
@Composable
fun ScreenCreatePersonalLegacy(
    strings: LegacyStrings,
    userName: String,
    onComplete: (
        memories: LegacyEngine.LegacyMemories,
        personality: LegacyEngine.LegacyPersonality,
        messages: List<LegacyEngine.LegacyMessage>
    ) -> Unit,
    onBack: () -> Unit
) {
    // Zero-based index into steps, from 0 to 12; the header shows it plus one, Back and Omitir
    // move it by one, and handleComplete advances it until the last step.
    var currentStep by remember { mutableStateOf(0) }
    // Used by handleComplete to drop focus, which closes the keyboard before the step changes or
    // the result is built.
    val focusManager = LocalFocusManager.current

    // ── Estados de las 13 preguntas ───────────────────────
    var occupation by remember { mutableStateOf("") }         // Q1
    // Split at completion on comma, semicolon or newline and trimmed, so "paint; read,\nswim"
    // becomes three hobbies.
    var hobbies by remember { mutableStateOf("") }            // Q2 (separados por coma)
    var personalityDesc by remember { mutableStateOf("") }    // Q3
    var howYouShowLove by remember { mutableStateOf("") }     // Q4
    var favoritePhrase by remember { mutableStateOf("") }     // Q5
    // Used twice at completion: once split into a list on the same delimiters, and once kept whole
    // as a single entry.
    var lifeAdvice by remember { mutableStateOf("") }         // Q6 — OBLIGATORIO
    var proudestMoment by remember { mutableStateOf("") }     // Q7
    var whatMakesMeHappy by remember { mutableStateOf("") }   // Q8
    var favoriteMemory by remember { mutableStateOf("") }     // Q9
    // Split with the same comma, semicolon or newline rule as hobbies.
    var valuesImportant by remember { mutableStateOf("") }    // Q10 (separados por coma)
    var messageForLovedOnes by remember { mutableStateOf("") } // Q11 — OBLIGATORIO
    var messageForDifficultTimes by remember { mutableStateOf("") } // Q12
    var finalWords by remember { mutableStateOf("") }         // Q13 — OBLIGATORIO

    // ── Definición de las 13 preguntas ────────────────────
    data class QuestionStep(
        val question: String,
        val hint: String = "",
        val emoji: String = "💛",
        val isRequired: Boolean = false
    )

    // Rebuilt on every recomposition from the localized strings; its order must match the indexes
    // in valueAt and onValueChange, and only indexes 5, 10 and 12 are required.
    val steps = listOf(
        QuestionStep(strings.personalQ1, strings.personalQ1Hint, "💼"),
        QuestionStep(strings.personalQ2, strings.personalQ2Hint, "🎨"),
        QuestionStep(strings.personalQ3, strings.personalQ3Hint, "😊"),
        QuestionStep(strings.personalQ4, strings.personalQ4Hint, "❤️"),
        QuestionStep(strings.personalQ5, strings.personalQ5Hint, "💬"),
        QuestionStep(strings.personalQ6, strings.personalQ6Hint, "🌟", isRequired = true),
        QuestionStep(strings.personalQ7, strings.personalQ7Hint, "🏆"),
        QuestionStep(strings.personalQ8, strings.personalQ8Hint, "😄"),
        QuestionStep(strings.personalQ9, strings.personalQ9Hint, "✨"),
        QuestionStep(strings.personalQ10, strings.personalQ10Hint, "💎"),
        QuestionStep(strings.personalQ11, strings.personalQ11Hint, "💌", isRequired = true),
        QuestionStep(strings.personalQ12, strings.personalQ12Hint, "🤗"),
        QuestionStep(strings.personalQ13, strings.personalQ13Hint, "🕯️", isRequired = true)
    )

    // getOrNull yields null for an index outside 0..12, and null makes canContinue true and
    // isRequiredStep false.
    val currentStepData = steps.getOrNull(currentStep)
    val totalSteps = steps.size
    // One-based fraction of steps reached: step 0 gives 1/13 ≈ 0.077 and the last step gives 13/13
    // = 1.0, so the bar is never empty.
    val progress = (currentStep + 1).toFloat() / totalSteps

    // Estado actual de la pregunta (para validación)
    fun valueAt(step: Int) = when (step) {
        // Indexes follow the steps list; any index outside 0..12 falls to the else branch and
        // reads as an empty string.
        0 -> occupation
        1 -> hobbies
        2 -> personalityDesc
        3 -> howYouShowLove
        4 -> favoritePhrase
        5 -> lifeAdvice
        6 -> proudestMoment
        7 -> whatMakesMeHappy
        8 -> favoriteMemory
        9 -> valuesImportant
        10 -> messageForLovedOnes
        11 -> messageForDifficultTimes
        12 -> finalWords
        else -> ""
    }
    // Read during composition, so every keystroke recomposes and recomputes canContinue for the
    // visible step.
    val currentValue = valueAt(currentStep)

    // Validación: campo obligatorio no puede estar vacío
    val canContinue = if (currentStepData?.isRequired == true) {
        // A required step needs some non-whitespace text, so an answer of only spaces keeps
        // Continue disabled and makes Done a no-op.
        currentValue.isNotBlank()
    } else {
        // Optional steps may advance even when left empty.
        true
    }

    // Step actual es requerido (no puede saltarse)
    val isRequiredStep = currentStepData?.isRequired == true

    // Avanza al siguiente paso o, en el último, construye el resultado con todos los campos
    fun handleComplete() {
        // Runs before both branches, so the keyboard closes whether the user moves on or finishes.
        focusManager.clearFocus()

        // Before the last step this only advances. On the last step it builds LegacyMemories from
        // positional arguments: a blank occupation becomes null; hobbies, lifeAdvice and
        // valuesImportant are split on comma, semicolon or newline, trimmed, and stripped of empty
        // pieces, so "cook, ; read" gives ["cook", "read"]; the happiness and favourite-memory
        // answers are keyed by localized strings, and blank entries are filtered out.
        if (currentStep < totalSteps - 1) {
            currentStep++
            return
        }

        // ÚLTIMO PASO — construir todos los objetos
        val memories = LegacyEngine.LegacyMemories(
            null,
            null,
            occupation.takeIf { it.isNotBlank() },
            hobbies.split(",", ";", "\n")
                .map { it.trim() }.filter { it.isNotBlank() },
            mapOf(
                strings.whatMakesMeHappyKey to whatMakesMeHappy,
                strings.myFavoriteMemoryKey to favoriteMemory
            ).filterValues { it.isNotBlank() },
            listOf(proudestMoment).filter { it.isNotBlank() },
            lifeAdvice.split(",", ";", "\n")
                .map { it.trim() }.filter { it.isNotBlank() },
            emptyList(),
            emptyList(),
            emptyList(),
            valuesImportant.split(",", ";", "\n")
                .map { it.trim() }.filter { it.isNotBlank() },
            listOf(lifeAdvice).filter { it.isNotBlank() },
            listOf(favoriteMemory, proudestMoment).filter { it.isNotBlank() },
            emptyMap()
        )

        // personalityDesc becomes the trait and the communication style is always the localized
        // natural one. howYouShowLove fills both jokeFrequency and voiceCloneDescription, and
        // favoritePhrase is split into expressions with the same delimiter rule.
        val personality = LegacyEngine.LegacyPersonality(
            trait = personalityDesc,
            communicationStyle = strings.communicationNatural,
            jokeFrequency = howYouShowLove,
            commonExpressions = favoritePhrase.split(",", ";", "\n")
                .map { it.trim() }.filter { it.isNotBlank() },
            tonePerInteraction = null,
            voiceCloneDescription = howYouShowLove,
            bootSeeds = emptyList()
        )

        // Holds zero to three messages, always in the order general, difficult times, final words;
        // a blank answer adds no message.
        val messages = mutableListOf<LegacyEngine.LegacyMessage>()

        // Each id is an occasion prefix plus the current millis. The clock is read separately for
        // the id and the timestamp, so the two can differ by a millisecond, and the prefixes keep
        // ids distinct when messages share a millis value.
        if (messageForLovedOnes.isNotBlank()) {
            messages.add(LegacyEngine.LegacyMessage(
                id = "general_${System.currentTimeMillis()}",
                recipient = strings.myLovedOnes,
                occasion = "general",
                message = messageForLovedOnes,
                deliverOnDate = null,
                timestamp = System.currentTimeMillis()
            ))
        }

        // Optional answer, so this message is often absent.
        if (messageForDifficultTimes.isNotBlank()) {
            messages.add(LegacyEngine.LegacyMessage(
                id = "difficult_${System.currentTimeMillis()}",
                recipient = strings.whoeverNeedsIt,
                occasion = "momentos_dificiles",
                message = messageForDifficultTimes,
                deliverOnDate = null,
                timestamp = System.currentTimeMillis()
            ))
        }

        // Step 13 is required, so this message is normally present when the last step completes.
        if (finalWords.isNotBlank()) {
            messages.add(LegacyEngine.LegacyMessage(
                id = "final_${System.currentTimeMillis()}",
                recipient = strings.everyone,
                occasion = "palabras_finales",
                message = finalWords,
                deliverOnDate = null,
                timestamp = System.currentTimeMillis()
            ))
        }

        // State is not reset afterwards, so currentStep stays on the last step and a second Save
        // tap calls onComplete again with fresh ids and timestamps.
        onComplete(memories, personality, messages)
    }

    // ── UI Principal ────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(DeepGold, Black))),
        contentAlignment = Alignment.TopStart
    ) {
        // The status-bar, navigation-bar and IME padding keep the buttons above the keyboard. The
        // header's back action moves one step back, or calls onBack when already on the first
        // step.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .imePadding()
        ) {
            // ── Shared Header ────────────────────────────────
            PersonalLegacyHeader(
                userName = userName,
                progress = progress,
                currentStep = currentStep + 1,
                totalSteps = totalSteps,
                strings = strings,
                onBack = { if (currentStep > 0) currentStep-- else onBack() }
            )

            // ── Contenido del paso actual ────────────────────
            AnimatedContent(
                targetState = currentStep,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                transitionSpec = {
                    if (targetState > initialState) {
                        // Forward navigation: the new pane enters from the right by its full width
                        // while the old one leaves to the left.
                        slideInHorizontally { it } + fadeIn() togetherWith
                                slideOutHorizontally { -it } + fadeOut()
                    } else {
                        // Backward navigation mirrors this, entering from the left and leaving to
                        // the right.
                        slideInHorizontally { -it } + fadeIn() togetherWith
                                slideOutHorizontally { it } + fadeOut()
                    }
                },
                label = "step_transition"
            ) { step ->
                val stepData = steps[step]
                // Every answer field reuses this single text field; value and onValueChange are
                // routed by this pane's step to the matching state variable.
                PersonalLegacyStepContent(
                    emoji = stepData.emoji,
                    question = stepData.question,
                    hint = stepData.hint,
                    value = valueAt(step),
                    onValueChange = { newVal ->
                        when (step) {
                            // Each branch writes only the answer for the pane's own step, so a
                            // pane that is still animating out edits its own field, not the new
                            // step's field.
                            0 -> occupation = newVal
                            1 -> hobbies = newVal
                            2 -> personalityDesc = newVal
                            3 -> howYouShowLove = newVal
                            4 -> favoritePhrase = newVal
                            5 -> lifeAdvice = newVal
                            6 -> proudestMoment = newVal
                            7 -> whatMakesMeHappy = newVal
                            8 -> favoriteMemory = newVal
                            9 -> valuesImportant = newVal
                            10 -> messageForLovedOnes = newVal
                            11 -> messageForDifficultTimes = newVal
                            12 -> finalWords = newVal
                        }
                    },
                    isRequired = stepData.isRequired,
                    strings = strings,
                    onDone = { if (canContinue) handleComplete() }
                )
            }

            // ── Botones ────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Botón Omitir (solo si NO es requerido ni el último paso)
                if (!isRequiredStep && currentStep < totalSteps - 1) {
                    // Skips without validation or focus clearing and only appears on optional
                    // non-final steps, so it can never bypass a required answer or trigger
                    // completion. When it is hidden, the main button is alone in the row and its
                    // weight makes it span the full width.
                    OutlinedButton(
                        onClick = { currentStep++ },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Grey)
                    ) {
                        Text(strings.btnSkip)
                    }
                }

                // Botón Continuar / Guardar
                Button(
                    onClick = { handleComplete() },
                    modifier = Modifier.weight(
                        if (isRequiredStep || currentStep >= totalSteps - 1) 2f else 1f
                    ),
                    enabled = canContinue,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Gold, contentColor = Black)
                ) {
                    // The last step shows the save label with a check icon; every other step shows
                    // continue with a forward arrow.
                    Text(
                        text = if (currentStep == totalSteps - 1) strings.btnSave else strings.btnContinue,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(8.dp))
                    Icon(
                        if (currentStep == totalSteps - 1) Icons.Default.Check else Icons.Default.ArrowForward,
                        null,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws the back button, an "n / total" counter, the progress bar and the user's legacy name line.
 * currentStep arrives already one-based, and onBack is supplied by the caller, which decides
 * between stepping back and leaving.
 */
@Composable
private fun PersonalLegacyHeader(
    userName: String,
    progress: Float,
    currentStep: Int,
    totalSteps: Int,
    strings: LegacyStrings,
    onBack: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(44.dp)
                    .background(DarkGrey.copy(alpha = 0.5f), CircleShape)
            ) {
                Icon(
                    Icons.Default.ArrowBack,
                    "Volver",
                    tint = White
                )
            }

            // The weighted spacer pushes the step counter to the far right of the row.
            Spacer(Modifier.weight(1f))

            Text(
                text = "$currentStep / $totalSteps",
                color = Grey,
                fontSize = 14.sp
            )
        }

        Spacer(Modifier.height(16.dp))

        // progress is read through a lambda and is expected in 0..1, which the caller's fraction
        // always satisfies.
        LinearProgressIndicator(
            progress = { progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp)),
            color = Gold,
            trackColor = DarkGrey
        )

        Spacer(Modifier.height(8.dp))

        // A plain text replacement rather than string formatting: every "%s" becomes the user
        // name, and a localized string without "%s" shows no name.
        Text(
            text = strings.yourLegacyName.replace("%s", userName),
            color = Gold.copy(alpha = 0.8f),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Stateless step pane: the caller owns the answer through value and onValueChange, and it shows
 * the emoji, the question, an optional hint, an optional required label and one text field.
 */
@Composable
private fun PersonalLegacyStepContent(
    emoji: String,
    question: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    isRequired: Boolean,
    strings: LegacyStrings,
    onDone: () -> Unit
) {
    // This pane clears focus on Done before calling onDone, so focus is dropped even when the
    // caller ignores onDone on a blank required step.
    val focusManager = LocalFocusManager.current

    // Scrolling lets a long question plus the 120dp field stay reachable when IME padding shrinks
    // the space available.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))

        Text(emoji, fontSize = 56.sp, modifier = Modifier.alpha(0.9f))
        Spacer(Modifier.height(20.dp))

        Text(
            text = question,
            color = White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 28.sp
        )

        // A blank hint removes both the text and its spacer, so the layout does not leave an empty
        // gap.
        if (hint.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = hint,
                color = Grey,
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                textAlign = TextAlign.Center
            )
        }

        // Indicador de campo obligatorio
        if (isRequired) {
            // Spacing and label appear only on required steps (6, 11 and 13).
            Spacer(Modifier.height(4.dp))
            Text(
                text = strings.required,
                color = Gold.copy(alpha = 0.7f),
                fontSize = 11.sp
            )
        }

        Spacer(Modifier.height(24.dp))

        // The field is at least 120dp tall. ImeAction.Done routes to onDone, which the caller runs
        // only when canContinue is true, so Done on a blank required answer just closes the
        // keyboard.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 120.dp),
            textStyle = TextStyle(color = White, fontSize = 16.sp, lineHeight = 24.sp),
            placeholder = {
                Text(strings.writePlaceholder, color = Grey.copy(alpha = 0.5f))
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    onDone()
                }
            ),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = White,
                unfocusedTextColor = White,
                cursorColor = Gold,
                focusedBorderColor = Gold,
                unfocusedBorderColor = Grey.copy(alpha = 0.3f)
            )
        )

        // Bottom spacing keeps the field clear of the button row when the pane scrolls to its end.
        Spacer(Modifier.height(24.dp))
    }
}
