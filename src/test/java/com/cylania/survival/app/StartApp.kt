/*
 * Runs as one long test: it gets the ChatViewModel the activity uses, waits for the knowledge
 * base, captures the start screen, then for each question types it, sends it and captures again
 * once the answer is stored. The screen counter persists across show calls, so file names follow
 * the order of capture from 00. Completion is judged by the number of messages stored for the
 * current conversation, not by anything on screen.
 */
package com.cylania.survival.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performClick
import com.cylania.survival.app.ui.ChatViewModel
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: launches MainActivity under Robolectric, waits for the knowledge base, asks each
 * question, and for each screen prints its texts and writes target/screens/NN.png. Not in the
 * normal suite:
 *   mvn test -Dtest=StartApp -Dquestions="How do I purify water?|Как развести костёр?"
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Incremented after each file is named, so the start screen is 00 and the answer to question n
     * is n.
     */
    private var screen = 0

    private fun show() {
        rule.waitForIdle()
        // An empty substring matches every node that has text; the unmerged tree keeps each Text
        // separate instead of folding it into its parent.
        val texts = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        println("---- screen $screen\n" + texts.joinToString("\n"))
        // Compose's captureToImage() hangs under Robolectric; PixelCopy renders the window.
        val window = rule.activity.window
        // Sized to the decor view so the whole window, including bars and dialogs, fits.
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
        // The copy completes through the main-looper handler, so the looper is idled before the
        // bitmap is compressed.
        shadowOf(Looper.getMainLooper()).idle()
        // For example, screen 3 gives target/screens/03.png.
        val file = File("target/screens/%02d.png".format(screen++))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- ${file.absolutePath}")
    }

    @Test
    fun start() {
        // Scoped to the activity, so this is the same ViewModel instance the screen uses.
        val viewModel = ViewModelProvider(rule.activity)[ChatViewModel::class.java]
        waitForKnowledgeBase(viewModel, 60_000)
        show()
        // "a| b||" yields ["a", "b"]; with no property set the list is empty and only the start
        // screen is captured.
        val questions = System.getProperty("questions").orEmpty().split('|').map { it.trim() }.filter { it.isNotEmpty() }
        questions.forEachIndexed { index, question ->
            rule.onNode(hasSetTextAction()).performTextInput(question)
            rule.onNodeWithContentDescription("Send").performClick()
            // a question and its answer per turn
            waitFor(60_000) {
                // Until the first send creates a conversation there is nothing to count, so
                // waiting continues.
                val id = viewModel.currentConversationId.value ?: return@waitFor false
                // Expects two messages per turn so far: after the second question (index 1) that
                // means four.
                runBlocking { viewModel.getMessages(id).first() }.size == 2 * (index + 1)
            }
            show()
        }
    }
}
