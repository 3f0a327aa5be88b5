/*
 * Renders the chat for the view model's current conversation. It collects indexing progress, the
 * banner flag, the request state and the selected conversation id, and it picks a message flow for
 * that id. The screen stacks an optional indexing banner, the message list, a loading or error
 * line and the input row. Message text is scanned for source markers, which become links that call
 * showSourceFile. Source-file messages also get a download button.
 */
package com.cylania.survival.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.cylania.survival.app.R
import com.cylania.survival.app.data.Message
import kotlinx.coroutines.flow.flowOf

/**
 * The marker that sendMessage and showLibrary write: [SOURCE:<file>|<Display Name>].
 */
private val sourceMarker = Regex("""\[SOURCE:([^|\]]+)\|([^\]]*)]""")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel, onOpenHistory: () -> Unit) {
    val indexingState by viewModel.indexingState.collectAsState()
    val showIndexedBanner by viewModel.showIndexedBanner.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val conversationId by viewModel.currentConversationId.collectAsState()
    // remember keyed on conversationId builds a new query only when the selection changes, not on
    // every recomposition; with no conversation the list stays empty.
    val messages by remember(conversationId) {
        conversationId?.let { viewModel.getMessages(it) } ?: flowOf(emptyList())
    }.collectAsState(initial = emptyList())
    // rememberSaveable keeps the unsent draft across rotation and activity recreation.
    var input by rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()

    // Keep the newest message in view
    LaunchedEffect(messages.size) {
        // Keyed on the list size, so this runs when a message is added, not when content changes;
        // with five messages it scrolls to index 4.
        if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = onOpenHistory) {
                        Icon(Icons.Default.DateRange, stringResource(R.string.history))
                    }
                    IconButton(onClick = { viewModel.showLibrary() }) {
                        Icon(Icons.AutoMirrored.Filled.List, stringResource(R.string.library_title))
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            val bannerModifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.secondaryContainer)
                .padding(8.dp)
            // While indexing, the banner shows progress; afterwards the finished message shows
            // only until the user closes it.
            if (indexingState.isIndexing) {
                Column(bannerModifier) {
                    Text(indexingState.message)
                    // Guarded against totalFiles of 0 before a count is known; 2 of 5 files gives
                    // 0.4.
                    LinearProgressIndicator(
                        progress = {
                            if (indexingState.totalFiles > 0) indexingState.filesDone.toFloat() / indexingState.totalFiles else 0f
                        },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp)
                    )
                }
            } else if (showIndexedBanner && indexingState.message.isNotEmpty()) {
                Row(bannerModifier, verticalAlignment = Alignment.CenterVertically) {
                    // The passage count is appended after a middle dot only when it is positive.
                    val count = if (indexingState.passagesDone > 0) {
                        " · " + stringResource(R.string.passage_count, indexingState.passagesDone)
                    } else ""
                    Text(indexingState.message + count, Modifier.weight(1f))
                    IconButton(onClick = { viewModel.hideIndexedBanner() }) {
                        Icon(Icons.Default.Close, stringResource(R.string.close))
                    }
                }
            }

            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by message id keeps each bubble's identity as rows are added.
                items(messages, key = { it.id }) { message -> MessageBubble(message, viewModel) }
            }

            // Loading shows a progress bar and Error shows its text in the error colour; any other
            // state shows nothing.
            when (val state = uiState) {
                UiState.Loading -> LinearProgressIndicator(Modifier.fillMaxWidth())
                is UiState.Error -> Text(
                    state.message,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(8.dp)
                )
                else -> {}
            }

            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.message_hint)) }
                )
                // The draft is cleared right after it is handed to sendMessage; the button is
                // disabled for blank text, so a whitespace-only draft cannot be sent.
                IconButton(
                    onClick = {
                        viewModel.sendMessage(input)
                        input = ""
                    },
                    enabled = input.isNotBlank()
                ) {
                    Icon(Icons.AutoMirrored.Filled.Send, stringResource(R.string.send))
                }
            }
        }
    }
}

@Composable
private fun MessageBubble(message: Message, viewModel: ChatViewModel) {
    // Only the role "user" is right-aligned in the primary colour; every other role renders on the
    // left as a reply.
    val isUser = message.role == "user"
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        Surface(
            color = if (isUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
            shape = RoundedCornerShape(12.dp)
        ) {
            Column(Modifier.padding(12.dp)) {
                // A link click passes the marker's file name, not its display name, to
                // showSourceFile.
                MessageContent(message.content) { viewModel.showSourceFile(it) }
                val fileName = message.sourceFileName
                // The download button appears only on source-file messages that carry a file name.
                if (message.isSourceFile && fileName != null) {
                    TextButton(onClick = { viewModel.downloadSourceFile(fileName) }) {
                        Text(stringResource(R.string.download))
                    }
                }
            }
        }
    }
}

/**
 * Shows each source marker as a link with its display name, after the rest of its line.
 */
@Composable
private fun MessageContent(content: String, onSourceClick: (String) -> Unit) {
    // start marks the point just past the previous marker. For "See:\nWater
    // [SOURCE:en_water.txt|Water]", "See:" is shown alone, then a row holds "Water " followed by
    // the link "Water".
    var start = 0
    for (match in sourceMarker.findAll(content)) {
        val before = content.substring(start, match.range.first)
        // With no newline before the marker the empty default applies, so nothing is shown above
        // and the whole text goes into the row.
        val earlierLines = before.substringBeforeLast('\n', "").trim()
        if (earlierLines.isNotEmpty()) Text(earlierLines)
        Row {
            Text(before.substringAfterLast('\n'))
            Text(
                match.groupValues[2],
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier.clickable { onSourceClick(match.groupValues[1]) }
            )
        }
        // range.last is inclusive, hence the +1 to resume just past the closing bracket.
        start = match.range.last + 1
    }
    // Text after the last marker, or all of the content when there is no marker, is trimmed and
    // shown only if something remains.
    val rest = content.substring(start).trim()
    if (rest.isNotEmpty()) Text(rest)
}
