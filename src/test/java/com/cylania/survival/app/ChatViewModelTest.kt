/*
 * Robolectric tests of the chat view model against the app's shipped guides and its databases.
 * They cover first-start indexing and later starts, answers drawn from the question's language,
 * the fallback when no passages exist, calls made before loading finishes, missing files and
 * failed saves, and the knowledge-base helper calls. The helpers build a view model and pass it to
 * waitForKnowledgeBase, or send a question and poll until both it and the reply are stored.
 * resetApp runs after each test.
 */
package com.cylania.survival.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.cylania.survival.app.data.PassagesDatabase
import com.cylania.survival.app.domain.IndexResult
import com.cylania.survival.app.ui.ChatViewModel
import com.cylania.survival.app.ui.UiState
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetApp()

    private fun readyViewModel() = ChatViewModel(app).also { waitForKnowledgeBase(it) }

    /**
     * Reads the current conversation's messages once; the !! throws if no conversation is
     * selected.
     */
    private fun messagesOf(viewModel: ChatViewModel) =
        runBlocking { viewModel.getMessages(viewModel.currentConversationId.value!!).first() }

    private fun ask(viewModel: ChatViewModel, question: String): String {
        // Counts the existing messages first, so the wait expects exactly two more, the question
        // and the reply; with no conversation yet the count is 0.
        val before = viewModel.currentConversationId.value?.let { messagesOf(viewModel).size } ?: 0
        viewModel.sendMessage(question)
        // messagesOf is called only once a conversation exists, because it throws on a null id.
        waitFor { viewModel.currentConversationId.value != null && messagesOf(viewModel).size == before + 2 }
        // The last stored message is taken to be the answer.
        return messagesOf(viewModel).last().content
    }

    @Test
    fun firstStartIndexesWithProgressAndTheNextStartReportsTheStoredCount() {
        val viewModel = ChatViewModel(app)
        val messages = mutableListOf<String>()
        // Records each message the collector sees, so intermediate progress lines can be checked
        // as well as the final one.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.indexingState.collect { messages += it.message }
        }
        waitFor { viewModel.indexingState.value.message == "Indexing complete" }
        watcher.cancel()
        // Any one progress line is enough, e.g. "Indexing: 2/5 files, 40 passages", for the five
        // shipped guides.
        assertTrue(messages.toString(), messages.any { it.matches(Regex("Indexing: [0-5]/5 files, \\d+ passages")) })
        val stored = runBlocking { viewModel.getKnowledgeBaseStats() }.totalPassages
        assertEquals(5, viewModel.indexingState.value.filesDone)
        // The finished state's passage count must equal the count actually stored.
        assertEquals(stored, viewModel.indexingState.value.passagesDone)

        // A second view model on the same storage reports the stored count with a ready message
        // and does not index again.
        val nextStart = readyViewModel()
        assertEquals("Knowledge base ready", nextStart.indexingState.value.message)
        assertEquals(stored, nextStart.indexingState.value.passagesDone)
    }

    @Test
    fun questionsAreAnsweredFromTheirOwnLanguageAndTitleTheConversation() {
        val viewModel = readyViewModel()
        // The leading spaces check trimming; the question is longer than 50 characters, so the
        // title is its first 50 characters plus "...".
        val question = "  How do I light the tinder and kindling of a fire before it gets dark?"
        val answer = ask(viewModel, question)
        // The answer joins three passages with a rule separator, and the first ends with the fire
        // guide's marker.
        val passages = answer.split("\n\n---\n\n")
        assertEquals(3, passages.size)
        assertTrue(passages[0].endsWith("\n\n📚 Source: [SOURCE:en_fire.txt|Fire]"))
        // An English question must draw on no ru_ guide.
        assertFalse(answer.contains("[SOURCE:ru_"))
        val title = runBlocking { viewModel.conversations.first() }.single().title
        assertEquals(question.trim().take(50) + "...", title)

        // The new conversation becomes a second row once its first question is stored.
        viewModel.createNewConversation()
        val russian = ask(viewModel, "Как очистить воду?")
        assertTrue(russian.split("\n\n---\n\n")[0].endsWith("[SOURCE:ru_water.txt|Water]"))
        assertFalse(russian.contains("[SOURCE:en_"))
        assertEquals(2, runBlocking { viewModel.conversations.first() }.size)
    }

    @Test
    fun withNoPassagesTheFallbackFollowsTheQuestionsLanguage() {
        val viewModel = readyViewModel()
        // Emptying the passages table under the running view model forces the no-results path.
        PassagesDatabase.getDatabase(app).openHelper.writableDatabase.execSQL("DELETE FROM passages")
        assertEquals("В базе знаний ничего подходящего не найдено.", ask(viewModel, "Как очистить воду?"))
        assertEquals("Nothing relevant was found in the knowledge base.", ask(viewModel, "Boil water?"))
    }

    @Test
    fun beforeTheServicesAreReadyAskingAndTheLibraryReportLoading() {
        // There is no readiness wait, so these calls run before loading finishes.
        val viewModel = ChatViewModel(app)
        val loading = UiState.Error("The knowledge base is still loading, please wait.")
        viewModel.sendMessage("water")
        assertEquals(loading, viewModel.uiState.value)
        viewModel.showLibrary()
        assertEquals(loading, viewModel.uiState.value)
        // After five seconds of main-looper time the error has reverted to Idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(UiState.Idle, viewModel.uiState.value)
        // A link or its download in a conversation kept from an earlier start
        viewModel.showSourceFile("en_water.txt")
        assertEquals(loading, viewModel.uiState.value)
        viewModel.downloadSourceFile("en_water.txt")
        // Download reports the loading state through a toast and not through uiState.
        assertEquals(loading.message, ShadowToast.getTextOfLatestToast())
        // None of these early calls created a conversation.
        assertTrue(runBlocking { viewModel.conversations.first() }.isEmpty())
        // The test lets indexing finish before it ends.
        waitFor { viewModel.indexingState.value.message == "Indexing complete" }
    }

    @Test
    fun missingSourceFilesAndFailedSavesAreReported() {
        val viewModel = readyViewModel()
        // The missing file becomes a reply in a new conversation, and its language follows the ru_
        // or en_ prefix.
        viewModel.showSourceFile("ru_missing.txt")
        waitFor { viewModel.currentConversationId.value != null && messagesOf(viewModel).isNotEmpty() }
        assertEquals("Файл не найден: ru_missing.txt", messagesOf(viewModel).single().content)

        viewModel.downloadSourceFile("en_missing.txt")
        waitFor { ShadowToast.getTextOfLatestToast() == "File not found: en_missing.txt" }
        // A path into a folder that does not exist makes the save return false and show a failure
        // toast.
        assertFalse(viewModel.saveFileToDownloads("no_such_folder/en_water.txt", "text"))
        assertEquals("Could not save the file", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun knowledgeBaseCallsReadTheShippedGuidesAndTheDatabase() = runBlocking {
        val viewModel = readyViewModel()
        assertTrue(viewModel.isKnowledgeBaseIndexed())
        val stats = viewModel.getKnowledgeBaseStats()
        assertTrue(stats.englishPassages > 0 && stats.russianPassages > 0)
        assertEquals(stats.englishPassages + stats.russianPassages, stats.totalPassages)
        assertEquals(
            listOf("en_fire.txt", "en_first_aid.txt", "en_water.txt", "ru_fire.txt", "ru_water.txt"),
            viewModel.listKnowledgeBaseFiles()
        )
        assertTrue(viewModel.getKnowledgeBaseFileByFullName("ru_water.txt")!!.startsWith("# Вода"))
        // A bare name resolves to the English guide, the same text as its en_ name.
        assertTrue(viewModel.getKnowledgeBaseFile("water.txt")!!.startsWith("# Water"))
        assertEquals(viewModel.getKnowledgeBaseFile("water.txt"), viewModel.getKnowledgeBaseFile("en_water.txt"))
        // The top result for a bleeding question comes from the first-aid guide; the next search
        // caps the results at one.
        assertEquals("en_first_aid.txt", viewModel.searchKnowledgeBase("How to stop bleeding from a wound?").first().passage.source)
        assertEquals("ru_fire.txt", viewModel.searchKnowledgeBase("Как развести костёр?", 1).single().passage.source)

        // A second run skips the guides already stored
        assertEquals(IndexResult(5, 0, null), viewModel.indexKnowledgeBase())
        // Unchanged stats show that the rerun stored no new passages.
        assertEquals(stats, viewModel.getKnowledgeBaseStats())
    }
}
