/*
 * Holds the chat screen's state and turns user actions into database writes: conversations and
 * messages go through ConversationDao, and answers come from a knowledge-base search over stored
 * passages. An init coroutine builds the embedding and knowledge-base services, then either
 * reports an already filled passage store as ready or runs on-device indexing while publishing
 * progress through indexingState. sendMessage, showSourceFile and showLibrary follow one pattern:
 * reuse the selected conversation if its row still exists, otherwise insert one and select it, set
 * uiState to Loading, insert an assistant message, then go back to Idle. The UI watches the
 * StateFlows and the DAO flows to redraw.
 */
package com.cylania.survival.app.ui

import android.app.Application
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.cylania.survival.app.R
import com.cylania.survival.app.data.AppDatabase
import com.cylania.survival.app.data.Conversation
import com.cylania.survival.app.data.ConversationDao
import com.cylania.survival.app.data.Message
import com.cylania.survival.app.data.PassageDao
import com.cylania.survival.app.data.PassagesDatabase
import com.cylania.survival.app.domain.EmbeddingService
import com.cylania.survival.app.domain.IndexResult
import com.cylania.survival.app.domain.IndexStats
import com.cylania.survival.app.domain.KnowledgeBaseService
import com.cylania.survival.app.domain.SearchResult
import com.cylania.survival.app.domain.detectLanguage
import com.cylania.survival.app.util.titlecase
import java.io.File
import java.time.LocalDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Extends AndroidViewModel so string resources and toasts can use the application context, and so
 * every coroutine here runs in viewModelScope, which is cancelled when the ViewModel is cleared.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Conversations and messages live in AppDatabase, while knowledge-base passages live in the
     * separate PassagesDatabase.
     */
    private val db = AppDatabase.getDatabase(application)
    private val passagesDb = PassagesDatabase.getDatabase(application)
    internal val dao: ConversationDao = db.conversationDao()
    private val passageDao: PassageDao = passagesDb.passageDao()

    /**
     * Both stay null until the init coroutine finishes. sendMessage, showSourceFile,
     * downloadSourceFile and showLibrary treat a null _kbService as "still loading".
     */
    private var _embeddingService: EmbeddingService? = null
    private var _kbService: KnowledgeBaseService? = null

    private val _indexingState = MutableStateFlow(IndexingState())
    val indexingState: StateFlow<IndexingState> = _indexingState.asStateFlow()

    private val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    private val _currentConversationId = MutableStateFlow<Long?>(null)
    val currentConversationId: StateFlow<Long?> = _currentConversationId.asStateFlow()

    /**
     * A single saved slot used by saveCurrentConversation and restorePreviousConversation, so a
     * second save overwrites the first.
     */
    private var previousConversationId: Long? = null

    private val _showIndexedBanner = MutableStateFlow(true)
    val showIndexedBanner: StateFlow<Boolean> = _showIndexedBanner.asStateFlow()

    /**
     * A live query from the DAO that emits the whole list again after each insert, rename or
     * delete.
     */
    val conversations: Flow<List<Conversation>> = dao.getAllConversations()

    /**
     * Both getters throw until the init coroutine has assigned the service, so the public suspend
     * wrappers further down throw if called too early, unlike the launch-based actions, which
     * check _kbService first.
     */
    private fun getEmbeddingService(): EmbeddingService =
        _embeddingService ?: throw IllegalStateException("EmbeddingService not initialized yet")

    private fun getKbService(): KnowledgeBaseService =
        _kbService ?: throw IllegalStateException("KnowledgeBaseService not initialized yet")

    init {
        viewModelScope.launch {
            // Creating the embedding service runs on Dispatchers.IO so it does not block the main
            // thread that viewModelScope uses by default.
            _embeddingService = withContext(Dispatchers.IO) {
                EmbeddingService.getInstance(application)
            }
            // The non-null assertion holds because the value was assigned on the line above in the
            // same coroutine, and nothing else writes this field.
            _kbService = KnowledgeBaseService(application, passageDao, _embeddingService!!)

            // Passages in either the "en" or the "ru" language count as a pre-built store. Only
            // these two codes are checked, so passages in any other language still lead to
            // on-device indexing.
            val hasPrebuilt = passageDao.hasPassages("en") || passageDao.hasPassages("ru")
            if (hasPrebuilt) {
                val stats = getKbService().getStats()
                Log.i("ChatViewModel", "Pre-built DB loaded: ${stats.totalPassages} passages")
                // The file counts are the fixed value 82 for both fields rather than coming from
                // stats; only passagesDone reflects the real store.
                _indexingState.value = IndexingState(
                    isIndexing = false,
                    filesDone = 82,
                    totalFiles = 82,
                    passagesDone = stats.totalPassages,
                    message = getApplication<Application>().getString(R.string.knowledge_base_ready)
                )
            } else {
                Log.i("ChatViewModel", "No pre-built DB found, starting on-device indexing...")
                _indexingState.value = IndexingState(
                    isIndexing = true,
                    message = getApplication<Application>().getString(R.string.starting_indexing)
                )
                // Indexing runs inside the init coroutine, so _kbService is already set, and
                // sendMessage can run searches while indexing is still going on.
                val result = indexKnowledgeBaseWithProgress()
                if (result.error != null) {
                    Log.e("ChatViewModel", "KB indexing failed: ${result.error}")
                    // On failure, the state keeps zero counts and puts the error text after the
                    // resource's progress string, which is formatted with three zeros.
                    _indexingState.value = IndexingState(
                        isIndexing = false,
                        message = "${getApplication<Application>().getString(R.string.indexing_progress, 0, 0, 0)} - Error: ${result.error}"
                    )
                } else {
                    Log.i("ChatViewModel", "KB indexed: ${result.filesIndexed} files, ${result.passagesIndexed} passages")
                    // totalFiles is set equal to filesIndexed, so the finished state always shows
                    // every file as done.
                    _indexingState.value = IndexingState(
                        isIndexing = false,
                        filesDone = result.filesIndexed,
                        totalFiles = result.filesIndexed,
                        passagesDone = result.passagesIndexed,
                        message = getApplication<Application>().getString(R.string.indexing_complete)
                    )
                }
            }
        }
    }

    fun hideIndexedBanner() {
        _showIndexedBanner.value = false
    }

    fun saveCurrentConversation() {
        previousConversationId = _currentConversationId.value
    }

    /**
     * Restoring clears the slot afterwards. Without an earlier save, this selects null, which the
     * send paths treat as "create a new conversation".
     */
    fun restorePreviousConversation() {
        _currentConversationId.value = previousConversationId
        previousConversationId = null
    }

    private suspend fun indexKnowledgeBaseWithProgress(): IndexResult {
        // Each progress callback replaces the whole state. Its message is a literal English
        // string, unlike the resource strings used for the other states.
        return getKbService().indexKnowledgeBaseWithProgress { filesDone, totalFiles, passagesDone ->
            _indexingState.value = IndexingState(
                isIndexing = true,
                filesDone = filesDone,
                totalFiles = totalFiles,
                passagesDone = passagesDone,
                message = "Indexing: $filesDone/$totalFiles files, $passagesDone passages"
            )
        }
    }

    fun getMessages(conversationId: Long): Flow<List<Message>> {
        return dao.getMessagesForConversation(conversationId)
    }

    fun selectConversation(conversationId: Long?) {
        _currentConversationId.value = conversationId
    }

    fun createNewConversation() {
        _currentConversationId.value = null
    }

    fun deleteConversation(conversation: Conversation) {
        viewModelScope.launch {
            dao.deleteConversation(conversation)
            // The selection is cleared only after the delete finishes, and only if the deleted row
            // was the selected one, so another open conversation stays selected.
            if (_currentConversationId.value == conversation.id) {
                _currentConversationId.value = null
            }
        }
    }

    fun renameConversation(conversation: Conversation, newTitle: String) {
        viewModelScope.launch {
            // Updating updatedAt along with the title records the rename as the latest change.
            dao.updateConversation(conversation.copy(title = newTitle, updatedAt = LocalDateTime.now()))
        }
    }

    fun deleteAllConversations() {
        viewModelScope.launch {
            dao.deleteAllConversations()
            _currentConversationId.value = null
        }
    }

    fun sendMessage(content: String) {
        viewModelScope.launch {
            // Returns before touching the database, so no empty conversation is created while the
            // services are still loading.
            if (_kbService == null) {
                _uiState.value = UiState.Error(getApplication<Application>().getString(R.string.knowledge_base_loading))
                return@launch
            }

            // Reuse the current conversation only if it still exists
            val conversationId = _currentConversationId.value
                ?.takeIf { dao.getConversationById(it) != null }
                ?: run {
                    // The insert returns the new row id. Publishing it right away makes the UI
                    // switch to the new conversation before any message exists.
                    val newId = dao.insertConversation(
                        Conversation(
                            title = getApplication<Application>().getString(R.string.new_conversation),
                            createdAt = LocalDateTime.now(),
                            updatedAt = LocalDateTime.now()
                        )
                    )
                    _currentConversationId.value = newId
                    newId
                }

            _uiState.value = UiState.Loading

            // The row is read again to get the full Conversation needed for the title update. If
            // it is gone, nothing further is written.
            val conversation = dao.getConversationById(conversationId) ?: return@launch

            // This has to be checked before the user message is inserted; afterwards, the list
            // would never be empty and the title would never be set.
            val existingMessages = dao.getMessagesForConversationSync(conversationId)
            val isFirstMessage = existingMessages.isEmpty()

            val userMessage = Message(
                conversationId = conversationId,
                role = "user",
                content = content,
                createdAt = LocalDateTime.now()
            )
            dao.insertMessage(userMessage)

            // The first message becomes the title. For example, a 60-character message gives its
            // first 50 characters plus "..." (53 in all), while a message of exactly 50 characters
            // is kept unchanged.
            val newTitle = if (isFirstMessage) {
                val titleText = content.trim()
                if (titleText.length > 50) titleText.take(50) + "..." else titleText
            } else {
                conversation.title
            }

            dao.updateConversation(
                conversation.copy(
                    title = newTitle,
                    updatedAt = LocalDateTime.now()
                )
            )

            // The top three passages from the search are used directly as the reply.
            val searchResults = getKbService().search(content, 3)

            val responseContent = if (searchResults.isNotEmpty()) {
                buildString {
                    searchResults.forEachIndexed { index, result ->
                        if (index > 0) {
                            // The separator goes between passages only, never before the first
                            // one.
                            append("\n\n---\n\n")
                        }
                        append(result.passage.text)
                        val displayName = formatSourceName(result.passage.source)
                        // Each passage ends with a [SOURCE:raw|display] marker that holds the
                        // stored source name and a readable form, the same format showLibrary
                        // writes.
                        append("\n\n📚 Source: [SOURCE:${result.passage.source}|${displayName}]")
                    }
                }
            } else {
                // The language is detected only when nothing was found, to pick a localized
                // apology. Any result other than "ru" falls back to English.
                val language = detectLanguage(content)
                if (language == "ru") {
                    getApplication<Application>().getString(R.string.no_results_ru)
                } else {
                    getApplication<Application>().getString(R.string.no_results_en)
                }
            }

            dao.insertMessage(
                Message(
                    conversationId = conversationId,
                    role = "assistant",
                    content = responseContent,
                    createdAt = LocalDateTime.now()
                )
            )

            _uiState.value = UiState.Idle
        }
    }

    /**
     * For example, "ru_water_purification.txt" becomes "water purification" before it is passed to
     * titlecase. A name without a prefix or suffix only has its underscores replaced.
     */
    private fun formatSourceName(source: String): String {
        return source
            .removePrefix("en_")
            .removePrefix("ru_")
            .removeSuffix(".txt")
            .replace("_", " ")
            .titlecase()
    }

    /**
     * Runs a full indexing pass with a callback that does nothing, so indexingState is not
     * updated. It throws if called before the services are ready.
     */
    suspend fun indexKnowledgeBase(): IndexResult {
        return getKbService().indexKnowledgeBaseWithProgress { _, _, _ -> }
    }

    suspend fun isKnowledgeBaseIndexed(): Boolean = getKbService().isIndexed()

    suspend fun getKnowledgeBaseStats(): IndexStats = getKbService().getStats()

    suspend fun listKnowledgeBaseFiles(): List<String> = getKbService().listSourceFiles()

    suspend fun getKnowledgeBaseFile(filename: String): String? = getKbService().getSourceFile(filename)

    suspend fun getKnowledgeBaseFileByFullName(fullSourceName: String): String? = getKbService().getSourceFileByFullName(fullSourceName)

    fun showSourceFile(fullSourceName: String) {
        viewModelScope.launch {
            if (_kbService == null) {
                _uiState.value = UiState.Error(getApplication<Application>().getString(R.string.knowledge_base_loading))
                return@launch
            }

            val conversationId = _currentConversationId.value
                ?.takeIf { dao.getConversationById(it) != null }
                ?: run {
                    val newId = dao.insertConversation(
                        Conversation(
                            title = "Source: ${formatSourceName(fullSourceName)}",
                            createdAt = LocalDateTime.now(),
                            updatedAt = LocalDateTime.now()
                        )
                    )
                    _currentConversationId.value = newId
                    newId
                }

            _uiState.value = UiState.Loading

            val content = getKnowledgeBaseFileByFullName(fullSourceName)
            if (content != null) {
                dao.insertMessage(
                    Message(
                        conversationId = conversationId,
                        role = "assistant",
                        content = content,
                        createdAt = LocalDateTime.now(),
                        isSourceFile = true,
                        sourceFileName = fullSourceName
                    )
                )
            } else {
                // The language of the not-found message follows the file's "ru_" prefix, not the
                // device or the query.
                val errorMsg = if (fullSourceName.startsWith("ru_")) {
                    getApplication<Application>().getString(R.string.file_not_found_ru, fullSourceName)
                } else {
                    getApplication<Application>().getString(R.string.file_not_found_en, fullSourceName)
                }
                dao.insertMessage(
                    Message(
                        conversationId = conversationId,
                        role = "assistant",
                        content = errorMsg,
                        createdAt = LocalDateTime.now()
                    )
                )
            }

            _uiState.value = UiState.Idle
        }
    }

    suspend fun searchKnowledgeBase(query: String, topK: Int = 3): List<SearchResult> {
        return getKbService().search(query, topK)
    }

    /**
     * Writes to the public Downloads folder on the calling thread and replaces any file with the
     * same name. Any exception is caught, logged and shown as a toast, and the Boolean reports
     * whether the write succeeded.
     */
    fun saveFileToDownloads(fileName: String, content: String): Boolean {
        return try {
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileName)
            file.writeText(content)
            Toast.makeText(getApplication(), getApplication<Application>().getString(R.string.file_saved, fileName), Toast.LENGTH_SHORT).show()
            true
        } catch (e: Exception) {
            Log.e("ChatViewModel", "Failed to save file: ${e.message}")
            Toast.makeText(getApplication(), getApplication<Application>().getString(R.string.file_save_error), Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun downloadSourceFile(fileName: String) {
        viewModelScope.launch {
            if (_kbService == null) {
                Toast.makeText(getApplication(), getApplication<Application>().getString(R.string.knowledge_base_loading), Toast.LENGTH_SHORT).show()
                return@launch
            }
            val content = getKnowledgeBaseFileByFullName(fileName)
            if (content != null) {
                // The Boolean result is ignored here because saveFileToDownloads already shows its
                // own toast for success or failure.
                saveFileToDownloads(fileName, content)
            } else {
                // This not-found toast always uses the English string, whatever the file's prefix.
                Toast.makeText(getApplication(), getApplication<Application>().getString(R.string.file_not_found_en, fileName), Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun showLibrary() {
        viewModelScope.launch {
            // Unlike the other actions, this one shows the loading error for five seconds and then
            // resets uiState to Idle, so the error clears by itself.
            if (_kbService == null) {
                _uiState.value = UiState.Error(getApplication<Application>().getString(R.string.knowledge_base_loading))
                delay(5000)
                _uiState.value = UiState.Idle
                return@launch
            }

            val conversationId = _currentConversationId.value
                ?.takeIf { dao.getConversationById(it) != null }
                ?: run {
                    val newId = dao.insertConversation(
                        Conversation(
                            title = getApplication<Application>().getString(R.string.library_title),
                            createdAt = LocalDateTime.now(),
                            updatedAt = LocalDateTime.now()
                        )
                    )
                    _currentConversationId.value = newId
                    newId
                }

            _uiState.value = UiState.Loading

            val allFiles = listKnowledgeBaseFiles()
            // Files are split by prefix and sorted by name. Files starting with neither "en_" nor
            // "ru_" do not appear in the library.
            val enFiles = allFiles.filter { it.startsWith("en_") }.sorted()
            val ruFiles = allFiles.filter { it.startsWith("ru_") }.sorted()

            // Builds a Markdown listing with one heading per language and one line per file, for
            // example "📚 [SOURCE:en_x.txt|X]" when titlecase leaves "x" as "X". An empty language
            // still gets its heading.
            val content = buildString {
                appendLine("## English Knowledge Base")
                appendLine()
                for (file in enFiles) {
                    val displayName = formatSourceName(file)
                    appendLine("📚 [SOURCE:$file|$displayName]")
                }
                appendLine()
                appendLine("## Russian Knowledge Base")
                appendLine()
                for (file in ruFiles) {
                    val displayName = formatSourceName(file)
                    appendLine("📚 [SOURCE:$file|$displayName]")
                }
            }

            // The library is stored as a normal assistant message without the source-file flag, so
            // it appears in the conversation like any other reply.
            dao.insertMessage(
                Message(
                    conversationId = conversationId,
                    role = "assistant",
                    content = content,
                    createdAt = LocalDateTime.now()
                )
            )

            _uiState.value = UiState.Idle
        }
    }
}
