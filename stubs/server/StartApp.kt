/*
 * The start command (see README): runs the app's MainActivity under Robolectric, the Android host
 * here, against the stand-in API server, prints the texts of the first screens and writes a
 * screenshot of each to target/start-<n>.png. Not a test: surefire runs it only when named.
 */
package com.example.stub

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import com.example.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    companion object {
        private val server = StubApiServer().start().also { System.setProperty("printbee.api.baseUrl", it.baseUrl) }
    }

    @get:Rule
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        ProcessLifecycleOwner.get()
        repeat(3) { n ->
            app.waitForIdle()
            println("== Screen ${n + 1} ==")
            app.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.forEach { println("  ${it.text}") }
            val shot = File("target/start-${n + 1}.png")
            shot.outputStream().use { app.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${shot.absolutePath}")
            // The intro video is a placeholder here: go on to the next screen as a person would.
            app.onAllNodesWithText("Skip Intro").fetchSemanticsNodes().firstOrNull()?.let { app.onAllNodesWithText("Skip Intro")[0].performClick() }
            app.mainClock.advanceTimeBy(3_000)
        }
        server.stop()
    }
}
