/*
 * Runs a full-screen voice conversation with an EssenceConversationEngine and draws its state. On
 * first composition it asks for the microphone permission, and only a grant creates and starts the
 * engine. The engine reports back through a callback that writes Compose state: conversation
 * state, last final user transcript, last agent reply, error text and conversation id. Both that
 * callback and a collector on the engine's state stream write the same conversation state, and
 * every visual below (header dot, orb, status pill, bubbles, background glow) is derived from it.
 * Ending goes through a confirmation dialog. A disconnect after a successful connection opens a
 * feedback dialog, and every exit from it calls onBack.
 */
package com.aldazo.proyectoorion.vivo.essence

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldazo.proyectoorion.vivo.essence.EssenceConversationEngine.ConvoState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Palette shared by every composable in this file; state-to-colour mappings below pick from it.
 */
private val Black = Color(0xFF000000)
private val DarkPurple = Color(0xFF1A0A2E)
private val Purple = Color(0xFFBB86FC)
private val Pink = Color(0xFFFF6B9D)
private val Gold = Color(0xFFFFD700)
private val Green = Color(0xFF00E676)
private val Cyan = Color(0xFF00F5D4)
private val White = Color(0xFFFFFFFF)
private val Grey = Color(0xFF444444)
private val LightGrey = Color(0xFF888888)
private val Orange = Color(0xFFFF9800)

// ══════════════════════════════════════════════════
//  SCREEN MODO ESENCIA
// ══════════════════════════════════════════════════

@Composable
fun ScreenEssenceMode(
    elevenLabsApiKey: String,
    essenceProfile: VoiceEssenceEngine.EssenceProfile,
    memoryContext: String = "",
    agentId: String? = null,
    languageCode: String = "ES",
    strings: EssenceModeStrings = EssenceModeStrings(),
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Scope tied to this composition, so pending error-clearing delays are cancelled when the
    // screen leaves.
    val scope = rememberCoroutineScope()

    // Engine state
    var engine by remember { mutableStateOf<EssenceConversationEngine?>(null) }
    // Written from three places: onStateChanged, onConnected/onDisconnected, and the collector on
    // engine.state. Whichever writes last decides what is drawn.
    var convoState by remember { mutableStateOf(ConvoState.DISCONNECTED) }
    var lastTranscript by remember { mutableStateOf("") }
    var lastResponse by remember { mutableStateOf("") }
    var errorMsg by remember { mutableStateOf<String?>(null) }
    var showEndDialog by remember { mutableStateOf(false) }
    var showFeedbackDialog by remember { mutableStateOf(false) }
    // Set only by onConnected, and used only to decide whether a disconnect earns the feedback
    // dialog.
    var conversationId by remember { mutableStateOf<String?>(null) }

    // Callback
    val callback = remember {
        // Remembered once, so the engine keeps one callback. Its methods write through the state
        // delegates, so later recompositions see every update.
        object : EssenceConversationCallback {
            override fun onStateChanged(state: ConvoState) { convoState = state }
            override fun onConnected(id: String) {
                conversationId = id
                convoState = ConvoState.CONNECTED
            }
            override fun onDisconnected(reason: String) {
                convoState = ConvoState.DISCONNECTED
                // A disconnect that never reached onConnected just shows DISCONNECTED without
                // asking for feedback.
                if (conversationId != null) showFeedbackDialog = true
            }
            override fun onTranscript(source: String, text: String, isFinal: Boolean) {
                // Partial results and any source other than "user" are ignored, and each final
                // result replaces the previous one.
                if (source == "user" && isFinal) lastTranscript = text
            }
            override fun onAgentResponse(text: String) { lastResponse = text }
            override fun onError(e: String) {
                errorMsg = e
                // Each error starts its own 5-second clear, and any timer clears whatever message
                // is current. If a second error arrives 3 s after the first, it disappears after
                // only 2 s.
                scope.launch { delay(5000); errorMsg = null }
            }
        }
    }

    // Permiso de micro
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // Built only after the grant, so no engine exists and no audio starts without
            // RECORD_AUDIO.
            val eng = EssenceConversationEngine(
                context,
                elevenLabsApiKey,
                essenceProfile,
                memoryContext,
                callback,
                agentId,
                languageCode
            )
            eng.start()
            // Assigning after start() changes the key of LaunchedEffect(engine), which starts
            // collecting this engine's state.
            engine = eng
        } else {
            // No timer is launched here, so this message stays until a later onError timer clears
            // it. The engine stays null, so every engine?. call on this screen does nothing.
            errorMsg = strings.errorMicrophone
        }
    }

    // Lanzar permiso al abrir
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition, so the system prompt appears
        // as the screen opens.
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Observar estado del engine
    LaunchedEffect(engine) {
        // collect suspends for as long as the stream emits. It is cancelled when engine changes or
        // the screen leaves.
        engine?.state?.collect { convoState = it }
    }

    // Cleanup
    DisposableEffect(Unit) {
        // engine is read through its state holder at disposal time, so this stops and then
        // destroys the engine created after the effect began, not the null seen at its start.
        onDispose {
            engine?.stop()
            engine?.destroy()
        }
    }

    // ── UI ──────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(DarkPurple, Black, Black)
                )
            )
    ) {
        // Partículas de fondo
        EssenceBackground(convoState)

        // System bar padding keeps the header and the bottom hint clear of the status and
        // navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Header ──
            EssenceModeHeader(
                userName = essenceProfile.userName,
                convoState = convoState,
                onBack = { showEndDialog = true },
                strings = strings
            )

            // Together with the weight(1f) spacer further down, this splits leftover height 0.15
            // to 1. About 13% goes above the orb and about 87% below the bubbles, so the content
            // sits high.
            Spacer(Modifier.weight(0.15f))

            // ── Orbe principal ──
            EssenceActiveOrb(
                state = convoState,
                userName = essenceProfile.userName,
                onTap = { engine?.notifyUserActive() },
                onLongPress = { showEndDialog = true }
            )

            Spacer(Modifier.height(32.dp))

            // ── Estado textual ──
            EssenceStateIndicator(state = convoState, strings = strings)

            Spacer(Modifier.height(24.dp))

            // ── Transcripción del usuario ──
            if (lastTranscript.isNotBlank() && convoState != ConvoState.DISCONNECTED) {
                TranscriptBubble(
                    text = lastTranscript,
                    isUser = true
                )
            }

            // ── Respuesta del agente ──
            if (lastResponse.isNotBlank() && convoState != ConvoState.DISCONNECTED) {
                Spacer(Modifier.height(12.dp))
                TranscriptBubble(
                    text = lastResponse,
                    isUser = false,
                    agentName = essenceProfile.userName
                )
            }

            Spacer(Modifier.weight(1f))

            // ── Aviso para terminar ──
            if (convoState == ConvoState.CONNECTED || convoState == ConvoState.LISTENING) {
                Text(
                    strings.holdToEnd,
                    color = LightGrey.copy(alpha = 0.5f),
                    fontSize = 12.sp
                )
                Spacer(Modifier.height(16.dp))
            }
        }

        // ── Error snackbar ──
        if (errorMsg != null) {
            // Declared after the Column inside the Box, so it draws on top of the content at the
            // bottom edge.
            Snackbar(
                containerColor = Color(0xFFFF6B6B).copy(alpha = 0.9f),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
            ) { Text(errorMsg ?: "", color = White) }
        }

        // ── Diálogo terminar ──
        if (showEndDialog) {
            // Opened by both the header close button and a long press on the orb. Confirming stops
            // the engine before navigating back, while dismissing only closes the dialog.
            AlertDialog(
                onDismissRequest = { showEndDialog = false },
                title = { Text("${strings.endConversation}?", color = White) },
                text = { Text(String.format(strings.endConversationWith, essenceProfile.userName), color = LightGrey) },
                confirmButton = {
                    TextButton(onClick = {
                        engine?.stop()
                        showEndDialog = false
                        onBack()
                    }) { Text(strings.btnEnd, color = Color.Red) }
                },
                dismissButton = {
                    TextButton(onClick = { showEndDialog = false }) { Text(strings.btnContinue, color = Grey) }
                },
                containerColor = DarkPurple
            )
        }

        // ── Diálogo feedback ──
        if (showFeedbackDialog) {
            // Both rating buttons send feedback, while outside-tap and skip leave without rating.
            // All four paths close the dialog and call onBack.
            AlertDialog(
                onDismissRequest = { showFeedbackDialog = false; onBack() },
                title = { Text(strings.sendFeedback, color = White) },
                text = { Text(strings.feedbackHelps, color = LightGrey) },
                confirmButton = {
                    Row(verticalAlignment = Alignment.Top) {
                        // false sends a negative rating and true a positive one. Both go through
                        // engine?, so nothing is sent if the engine is null.
                        TextButton(onClick = {
                            engine?.sendFeedback(false)
                            showFeedbackDialog = false
                            onBack()
                        }) { Text(strings.feedbackBad, color = Color(0xFFFF6B6B)) }
                        Spacer(Modifier.width(8.dp))
                        TextButton(onClick = {
                            engine?.sendFeedback(true)
                            showFeedbackDialog = false
                            onBack()
                        }) { Text(strings.feedbackGood, color = Green) }
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showFeedbackDialog = false; onBack() }) {
                        Text(strings.btnSkip, color = Grey)
                    }
                },
                containerColor = DarkPurple
            )
        }
    }
}

// ── HEADER ──────────────────────────────────────
@Composable
private fun EssenceModeHeader(
    userName: String,
    convoState: ConvoState,
    strings: EssenceModeStrings,
    onBack: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The close icon has no content description. It reports through onBack, which the caller
        // maps to the end dialog rather than leaving directly.
        IconButton(onClick = onBack) {
            Icon(Icons.Default.Close, null, tint = LightGrey)
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(strings.title, color = LightGrey, fontSize = 14.sp)
            Text(userName, color = White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }

        // Indicador de estado en header
        val indicatorColor = when (convoState) {
            // With no else branch this when must name every ConvoState, so a new state has to be
            // added here and in the orb colour, core text and status-pill mappings.
            ConvoState.CONNECTED, ConvoState.LISTENING -> Green
            ConvoState.SPEAKING  -> Purple
            ConvoState.CONNECTING, ConvoState.THINKING -> Gold
            ConvoState.DISCONNECTED -> Grey
            ConvoState.ERROR     -> Color.Red
        }
        Box(
            modifier = Modifier
                .size(12.dp)
                .background(indicatorColor, CircleShape)
        )
    }
}

// ── ORBE PRINCIPAL ──────────────────────────────
/**
 * Orbe central con estado visual que cambia según la conversación.
 *
 * Estados:
 * - DISCONNECTED: Gris pulsante suave
 * - CONNECTING: Dorado girando
 * - CONNECTED: Verde
 * - LISTENING: Cyan/Púrpura pulsando con el usuario hablando
 * - SPEAKING: Púrpura vibrando con la respuesta
 * - THINKING: Naranja/Dorado
 * - ERROR: Rojo
 */
@Composable
private fun EssenceActiveOrb(
    state: ConvoState,
    userName: String,
    onTap: () -> Unit,
    onLongPress: () -> Unit
) {
    // One transition drives both the rotation and the pulse, so they share a frame clock.
    val infinite = rememberInfiniteTransition(label = "essence_orb")

    // Rotación según estado
    val rot by infinite.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            tween(when (state) {
                // Milliseconds per full turn. SPEAKING at 1500 ms is 240° per second, and the
                // default 8000 ms is 45° per second. A state change swaps the tween spec on the
                // running animation.
                ConvoState.LISTENING -> 4000
                ConvoState.SPEAKING  -> 1500
                ConvoState.CONNECTING, ConvoState.THINKING -> 2000
                else -> 8000
            }, easing = LinearEasing),
            RepeatMode.Restart
        ),
        label = "rotation"
    )

    // Pulso según estado
    val pulseFreq = when (state) {
        // Duration of one half-cycle, since the pulse reverses. SPEAKING takes 300 ms up and 300
        // ms down, a 0.6 s breath.
        ConvoState.LISTENING  -> 1000
        ConvoState.SPEAKING   -> 300
        ConvoState.THINKING   -> 600
        else -> 2000
    }
    val pulse by infinite.animateFloat(
        initialValue = 0.95f,
        targetValue  = 1.08f,
        animationSpec = infiniteRepeatable(
            tween(pulseFreq),
            RepeatMode.Reverse
        ),
        label = "pulse"
    )

    // Escala base según estado
    val baseScale = when (state) {
        // Multiplied with the pulse. SPEAKING scales between 1.15×0.95 = 1.0925 and 1.15×1.08 =
        // 1.242. Scaling happens at draw time, so the 280 dp layout slot does not grow.
        ConvoState.LISTENING -> 1.05f
        ConvoState.SPEAKING  -> 1.15f
        ConvoState.THINKING  -> 1.08f
        else -> 1.0f
    }

    // Colores según estado
    val (primary, secondary) = when (state) {
        ConvoState.CONNECTED  -> Green to Green.copy(alpha = 0.5f)
        ConvoState.LISTENING  -> Cyan to Purple
        ConvoState.SPEAKING   -> Purple to Pink
        ConvoState.CONNECTING -> Gold to Gold.copy(alpha = 0.5f)
        ConvoState.THINKING   -> Orange to Gold
        ConvoState.DISCONNECTED -> Grey to Grey.copy(alpha = 0.5f)
        ConvoState.ERROR      -> Color.Red to Color.Red.copy(alpha = 0.5f)
    }

    // pointerInput(Unit) keeps the first onTap and onLongPress lambdas. The ones passed here read
    // engine and set showEndDialog through state holders, so they still act on current values.
    Box(
        modifier = Modifier
            .size(280.dp)
            .scale(pulse * baseScale)
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap       = { onTap() },
                    onLongPress = { onLongPress() }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Anillos concéntricos
        for (i in 0..3) {
            // Four rings at 260, 225, 190 and 155 dp, drawn largest first, so smaller ones lie on
            // top.
            val ringSize = (260 - i * 35).dp
            val ringAlpha = when (state) {
                // Alpha fades inward per ring. LISTENING gives 0.25, 0.20, 0.15, 0.10 and SPEAKING
                // gives 0.40, 0.32, 0.24, 0.16. Every other state uses a flat 0.1.
                ConvoState.LISTENING -> 0.25f - i * 0.05f
                ConvoState.SPEAKING  -> 0.4f - i * 0.08f
                ConvoState.THINKING  -> 0.3f - i * 0.06f
                else -> 0.1f
            }
            // The sweep gradient starts and ends on primary so the seam is not visible while the
            // ring rotates.
            Box(
                modifier = Modifier
                    .size(ringSize)
                    .rotate(rot)
                    .background(
                        brush = Brush.sweepGradient(
                            listOf(
                                primary.copy(alpha = ringAlpha * pulse),
                                secondary.copy(alpha = 0.5f * ringAlpha),
                                primary.copy(alpha = ringAlpha * pulse)
                            )
                        ),
                        shape = CircleShape
                    )
            )
        }

        // Capa exterior del orbe
        Box(
            modifier = Modifier
                .size(180.dp)
                .background(
                    brush = Brush.radialGradient(
                        listOf(
                            primary.copy(alpha = pulse * 0.6f),
                            secondary.copy(alpha = 0.3f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                )
        )

        // Núcleo del orbe
        Box(
            modifier = Modifier
                .size(120.dp)
                .background(
                    brush = Brush.radialGradient(
                        listOf(
                            primary.copy(alpha = 0.8f),
                            primary.copy(alpha = 0.4f),
                            Color.Transparent
                        )
                    ),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            // Texto central según estado
            val coreText = when (state) {
                // The first character of the name, uppercased; an empty name shows "?".
                ConvoState.CONNECTED  -> userName.firstOrNull()?.uppercase() ?: "?"
                ConvoState.LISTENING  -> "👂"
                ConvoState.SPEAKING   -> "💜"
                ConvoState.CONNECTING -> "✨"
                ConvoState.THINKING   -> "🧠"
                ConvoState.DISCONNECTED -> "💤"
                ConvoState.ERROR      -> "\u26A0\uFE0F"
            }
            // True only for a single letter character, which in practice means the CONNECTED
            // initial. "?" and the emoji fail the test and get 56 sp with Color.Unspecified, which
            // leaves their own colours intact.
            val isShortText = coreText.length == 1 && coreText[0].isLetter()
            Text(
                coreText,
                fontSize = if (isShortText) 48.sp else 56.sp,
                fontWeight = FontWeight.Bold,
                color = if (isShortText) White else Color.Unspecified
            )
        }
    }
}

// ── INDICADOR DE ESTADO ──────────────────────────
@Composable
private fun EssenceStateIndicator(
    state: ConvoState,
    strings: EssenceModeStrings
) {
    // Pairs each state with a label from strings and a colour; the colour tints both the dot and
    // the pill background at 10% alpha.
    val (text, color) = when (state) {
        ConvoState.CONNECTED  -> strings.connected to Green
        ConvoState.LISTENING  -> strings.listening to Cyan
        ConvoState.SPEAKING   -> strings.speaking to Purple
        ConvoState.CONNECTING -> strings.connecting to Gold
        ConvoState.THINKING   -> strings.thinking to Orange
        ConvoState.DISCONNECTED -> strings.disconnected to Grey
        ConvoState.ERROR      -> strings.errorConnection to Color.Red
    }

    Row(
        modifier = Modifier
            .background(color.copy(alpha = 0.1f), RoundedCornerShape(20.dp))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Punto pulsante del estado
        val infinite = rememberInfiniteTransition(label = "dot")
        // The fade from 0.3 to 1 every 500 ms runs constantly, but only CONNECTING and THINKING
        // apply it. Other states show a solid dot.
        val dotAlpha by infinite.animateFloat(
            initialValue = 0.3f,
            targetValue  = 1f,
            animationSpec = infiniteRepeatable(
                tween(500), RepeatMode.Reverse
            ),
            label = "dotAlpha"
        )
        val shouldAnimate = state == ConvoState.CONNECTING || state == ConvoState.THINKING

        Box(
            modifier = Modifier
                .size(8.dp)
                .alpha(if (shouldAnimate) dotAlpha else 1f)
                .background(color, CircleShape)
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = color, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

// ── BURBUJA DE TRANSCRIPCIÓN ─────────────────────
@Composable
private fun TranscriptBubble(
    text: String,
    isUser: Boolean,
    agentName: String = ""
) {
    // User bubbles are grey and right-aligned, agent bubbles purple and left-aligned. The bottom
    // corner on the speaker's side is cut to 4 dp like a speech tail.
    val bg = if (isUser)
        Grey.copy(alpha = 0.3f)
    else
        Purple.copy(alpha = 0.2f)
    val alignment = if (isUser) Alignment.End else Alignment.Start

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        horizontalAlignment = alignment
    ) {
        // The name label appears only above agent bubbles and only when a non-blank name was
        // passed.
        if (!isUser && agentName.isNotBlank()) {
            Text(
                agentName,
                color = Purple.copy(alpha = 0.7f),
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 12.dp, bottom = 4.dp)
            )
        }

        Box(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .background(
                    bg,
                    RoundedCornerShape(
                        topStart = 16.dp, topEnd = 16.dp,
                        bottomStart = if (isUser) 16.dp else 4.dp,
                        bottomEnd   = if (isUser) 4.dp else 16.dp
                    )
                )
                .padding(12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text,
                color = White.copy(alpha = 0.9f),
                fontSize = 15.sp,
                lineHeight = 20.sp
            )
        }
    }
}

// ── FONDO CON PARTÍCULAS ─────────────────────────
@Composable
private fun EssenceBackground(state: ConvoState) {
    val infinite = rememberInfiniteTransition(label = "bg")
    // The glow only appears while a turn is active: speaking, listening or thinking.
    val showParticles = state == ConvoState.SPEAKING || state == ConvoState.LISTENING || state == ConvoState.THINKING

    if (showParticles) {
        // Created inside the if, so this animation leaves composition when the glow hides and
        // restarts from 0.1 when it returns.
        val particleAlpha by infinite.animateFloat(
            initialValue = 0.1f, targetValue = 0.3f,
            animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
            label = "particle"
        )
        // Centre alpha moves between 0.1×0.3 = 0.03 and 0.3×0.3 = 0.09 over a 800-pixel radius, a
        // faint purple glow under the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(Purple.copy(alpha = particleAlpha * 0.3f), Color.Transparent, Color.Transparent),
                        radius = 800f
                    )
                )
        )
    }
}
