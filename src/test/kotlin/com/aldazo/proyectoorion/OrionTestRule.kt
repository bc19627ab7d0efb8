package com.aldazo.proyectoorion

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.aldazo.proyectoorion.stubs.StubServer
import org.junit.rules.ExternalResource

/**
 * Outer rule for tests through MainActivity: starts the stub server (which points the app at it
 * through `orion.api.base`) and, when [language] is given, presets the UI language so the app
 * opens on ENGINE_SELECT. Use: RuleChain.outerRule(OrionTestRule()).around(compose).
 */
class OrionTestRule(private val language: String? = "EN") : ExternalResource() {
    lateinit var stub: StubServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The view model factory caches the first test's Application in a static: drop it, so the
        // app of this test (its preferences and files) is the one the view model sees.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        stub = StubServer().start()
        if (language != null) {
            context.getSharedPreferences("orion_data", Context.MODE_PRIVATE).edit().putString("language", language).commit()
        }
    }

    override fun after() = stub.close()
}
