package com.aldazo.proyectoorion

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import com.aldazo.proyectoorion.stubs.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as a new user would, with Robolectric as its host: the stand-in server of stubs/
 * on a loopback port (the app is pointed at it through `orion.api.base`), then MainActivity.
 * Prints the texts of the first screen and writes its screenshot to target/orion-start.png.
 * A launcher, not a test: it asserts nothing. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OrionLauncher {
    /**
     * The server starts in before(), so it is already running when the compose rule launches
     * MainActivity. The printed base shows which loopback port the app was sent to.
     */
    private val stub = object : ExternalResource() {
        lateinit var server: StubServer
        override fun before() { server = StubServer().start(); println("stand-in server: ${System.getProperty("orion.api.base")}") }
        override fun after() = server.close()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain makes the stub the outer rule. It starts before the activity is created and closes
     * only after the activity is torn down. Listed as two separate rules, their order would not be
     * fixed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun start() {
        // Waits for the first composition and any pending work to settle, so the texts and the
        // screenshot show a finished screen.
        compose.waitForIdle()
        println("== O.R.I.O.N. first screen ==")
        // The unmerged tree lists each Text node on its own instead of folding it into a parent's
        // merged semantics.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
            }
        val root = compose.activity.window.decorView
        // The bitmap is sized to the decor view. createBitmap throws if the view has not been laid
        // out and its width or height is 0.
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        // The path is relative to the working directory. If target/ does not exist, outputStream()
        // throws.
        val out = File("target/orion-start.png")
        // PNG is lossless, so the quality argument 100 has no effect.
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath} (${shot.width}x${shot.height})")
    }
}
