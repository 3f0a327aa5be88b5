/*
 * Drives MainActivity through its Compose semantics tree under Robolectric to check three user
 * flows: asking a question then opening and downloading its source guide, browsing the library,
 * and managing conversation history. Each test first waits for text containing "Indexing complete"
 * and only then touches the screen. The helpers below share the rule: waitForText polls until a
 * node shows the text, count reports how many nodes show it exactly, and ask types into the
 * screen's one text field, presses Send and waits for the question to appear.
 */
package com.cylania.survival.app

import android.os.Environment
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Launches a fresh MainActivity before each test and exposes its Compose tree to the finders
     * below.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clears singletons, databases and embedding files after each test, so no conversation or
     * index leaks into the next one.
     */
    @After
    fun tearDown() = resetApp()

    /**
     * With substring false the whole node text must match; fails the test if no node appears
     * within 30 seconds.
     */
    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Exact-text match; a result of 0 is how the tests prove that something has left the screen.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    private fun ask(question: String) {
        // Finding by set-text action expects exactly one editable node and fails if there are none
        // or several.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        rule.onNodeWithContentDescription("Send").performClick()
        waitForText(question)
    }

    @Test
    fun askOpenTheSourceAndSaveIt() {
        waitForText("Indexing complete · ", substring = true)
        rule.onNodeWithContentDescription("Close").performClick()
        // Closing the banner must remove every node whose text contains the indexing message.
        assertEquals(0, rule.onAllNodesWithText("Indexing complete", substring = true).fetchSemanticsNodes().size)

        ask("How do I purify water?")
        waitForText("Water")
        rule.onNodeWithText("Purify all water", substring = true).assertExists()

        // Takes the first exact "Water" node and scrolls to it before clicking, since it may lie
        // below the visible area.
        rule.onAllNodesWithText("Water")[0].performScrollTo().performClick()
        waitForText("Download")
        // The `and` requires both sentences in the same node, not just somewhere on the screen.
        rule.onNode(hasText("Water comes first", substring = true) and hasText("Never drink sea water", substring = true)).assertExists()

        rule.onNodeWithText("Download").performScrollTo().performClick()
        // waitFor runs the main looper so the save can finish and post its toast.
        waitFor { ShadowToast.getTextOfLatestToast() == "Saved to Downloads: en_water.txt" }
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "en_water.txt")
        assertTrue(saved.readText().startsWith("# Water"))
    }

    @Test
    fun libraryListsEveryGuideAndOpensOne() {
        waitForText("Indexing complete", substring = true)
        rule.onNodeWithContentDescription("Library").performClick()
        waitForText("## English Knowledge Base")
        rule.onNodeWithText("## Russian Knowledge Base").assertExists()
        assertEquals(2, count("Water"))
        assertEquals(2, count("Fire"))

        rule.onNodeWithText("First Aid").performClick()
        waitForText("Download")
        rule.onNodeWithText("Stay calm", substring = true).assertExists()
    }

    @Test
    fun historyOpensRenamesAndDeletesConversations() {
        waitForText("Indexing complete", substring = true)
        ask("How do I light a fire?")
        rule.onNodeWithContentDescription("History").performClick()
        waitForText("How do I light a fire?")
        // A new conversation must clear the previous question from the chat view.
        rule.onNodeWithContentDescription("New conversation").performClick()
        assertEquals(0, count("How do I light a fire?"))

        ask("Как очистить воду?")
        rule.onNodeWithContentDescription("History").performClick()
        waitForText("How do I light a fire?")
        // Back from history returns to the current conversation, not to the first one.
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText("Как очистить воду?")
        assertEquals(0, count("How do I light a fire?"))

        rule.onNodeWithContentDescription("History").performClick()
        waitForText("How do I light a fire?")
        rule.onNodeWithText("How do I light a fire?").performClick()
        // Opening the older entry replaces the chat, so the newer question must vanish.
        rule.waitUntil(5_000) { count("Как очистить воду?") == 0 }
        rule.onNodeWithText("How do I light a fire?").assertExists()

        rule.onNodeWithContentDescription("History").performClick()
        waitForText("Как очистить воду?")
        // Index 0 must be the conversation asked second, since the next line expects its question
        // as the text to edit.
        rule.onAllNodes(hasContentDescription("Rename"))[0].performClick()
        rule.onNode(hasSetTextAction() and hasText("Как очистить воду?")).performTextReplacement("Water")
        // Two nodes carry the text "Rename" while the dialog is open; the second one is clicked to
        // confirm.
        rule.onAllNodesWithText("Rename")[1].performClick()
        waitForText("Water")

        rule.onAllNodes(hasContentDescription("Delete"))[0].performClick()
        rule.waitUntil(5_000) { count("Water") == 0 }
        rule.onNodeWithContentDescription("Delete all").performClick()
        rule.onNodeWithText("Delete all conversations?").assertExists()
        // The list button is matched by content description, so the first text node "Delete all"
        // is the dialog's button.
        rule.onAllNodesWithText("Delete all")[0].performClick()
        rule.waitUntil(5_000) { count("How do I light a fire?") == 0 }
    }
}
