/*
 * Runs the app for a person to look at rather than to check. A BackendStub on its default folder
 * starts before the activity rule and stops after it. A speech recognizer and granted permissions
 * are faked, and show prints the texts of every window and writes one PNG per step. Each text in
 * the taps property is tapped in turn, followed by another show with the next step number,
 * counting from 1 after screen 0.
 */
package ru.tellera.englishtrainer

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.RecognitionService
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.tellera.englishtrainer.stubs.BackendStub

/**
 * The start command (./start, see README): MainActivity under Robolectric, the host here, with the
 * stand-in backend of stubs/ on this machine. Prints the texts on screen (dialogs too) and saves
 * target/screens/N.png (the activity's window), then taps each text given in -Dtaps ("|" between
 * them) and shows the screen again. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    /**
     * It is built with no folder argument, unlike StubFolder, which passes a temporary copy.
     */
    private val stub = BackendStub()
    @get:Rule(order = 0) val backend = object : ExternalResource() {
        override fun before() { stub.start() }
        override fun after() = stub.stop()
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // What a user's device has: a speech recognizer, and the permissions once granted.
        val app = compose.activity.application
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        // A resolve info for RecognitionService.SERVICE_INTERFACE, plus the matching service
        // entry, makes the package manager report a speech recognizer; the component names only
        // need to agree with each other.
        val recognizer = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "host"; name = "Recognizer" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE), recognizer)
        shadowOf(app.packageManager).addServiceIfNotPresent(ComponentName("host", "Recognizer"))
        show(0)
        // An unset property becomes one empty string, which the blank filter drops, so no tap is
        // made.
        System.getProperty("taps").orEmpty().split("|").filter { it.isNotBlank() }.forEachIndexed { index, text ->
            val scrollable = compose.onAllNodes(hasScrollAction())
            // Scrolls only when the text is not already in the tree and something scrollable
            // exists; only the first scrollable node is scrolled.
            if (compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() && scrollable.fetchSemanticsNodes().isNotEmpty()) {
                scrollable.onFirst().performScrollToNode(hasText(text))
            }
            println("> tap \"$text\"")
            // When a text appears more than once, the first match is tapped.
            compose.onAllNodes(hasText(text)).onFirst().performClick()
            show(index + 1)
        }
    }

    private fun show(step: Int) {
        // Lets network replies in the background reach the screen.
        repeat(6) { Thread.sleep(400); compose.mainClock.advanceTimeBy(400); compose.waitForIdle() }
        val texts = mutableListOf<String>()
        // Walks each root depth first in the unmerged tree, so every Text's strings appear
        // separately and in screen order.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::collect)
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and a file left from an earlier run with
        // the same step is overwritten.
        val file = File("target/screens/$step.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screen $step (${file.path}) ===\n" + texts.joinToString("\n"))
    }
}
