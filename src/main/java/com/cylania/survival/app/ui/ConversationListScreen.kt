/*
 * Lists the saved conversations, with rename and delete actions on each row and new-conversation
 * and delete-all actions in the top bar. Navigation goes through the callbacks passed in, while
 * edits go straight to the view model. Two local states decide which dialog sits over the list: a
 * delete-all flag and the conversation being renamed.
 */
package com.cylania.survival.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.cylania.survival.app.R
import com.cylania.survival.app.data.Conversation
import java.time.format.DateTimeFormatter

/**
 * Shown under each title, for example 2024-05-01 12:00, to the minute.
 */
private val updatedAtFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationListScreen(
    viewModel: ChatViewModel,
    onConversationClick: (Long) -> Unit,
    onBack: () -> Unit,
    onCreateConversation: () -> Unit,
) {
    // The list starts empty until the first emission arrives.
    val conversations by viewModel.conversations.collectAsState(initial = emptyList())
    var confirmDeleteAll by remember { mutableStateOf(false) }
    // Non-null while the rename dialog is open; it holds the row as it was when Edit was tapped.
    var renaming by remember { mutableStateOf<Conversation?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.conversations)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back))
                    }
                },
                actions = {
                    IconButton(onClick = onCreateConversation) {
                        Icon(Icons.Default.Add, stringResource(R.string.new_conversation))
                    }
                    IconButton(onClick = { confirmDeleteAll = true }) {
                        Icon(Icons.Default.Delete, stringResource(R.string.delete_all))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize()) {
            // Keying by id keeps each row's identity when rows are added, removed or moved.
            items(conversations, key = { it.id }) { conversation ->
                ListItem(
                    headlineContent = { Text(conversation.title) },
                    supportingContent = { Text(conversation.updatedAt.format(updatedAtFormat)) },
                    trailingContent = {
                        Row {
                            IconButton(onClick = { renaming = conversation }) {
                                Icon(Icons.Default.Edit, stringResource(R.string.rename))
                            }
                            // Deletes at once with no confirmation, unlike delete-all.
                            IconButton(onClick = { viewModel.deleteConversation(conversation) }) {
                                Icon(Icons.Default.Delete, stringResource(R.string.delete))
                            }
                        }
                    },
                    modifier = Modifier.clickable { onConversationClick(conversation.id) }
                )
            }
        }
    }

    // The flag is reset on confirm, on cancel and on outside dismissal alike, so the dialog closes
    // in every case.
    if (confirmDeleteAll) {
        AlertDialog(
            onDismissRequest = { confirmDeleteAll = false },
            text = { Text(stringResource(R.string.delete_all_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteAllConversations()
                    confirmDeleteAll = false
                }) { Text(stringResource(R.string.delete_all)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeleteAll = false }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }

    // The draft title is remembered per conversation id, so renaming another row starts from that
    // row's title and not from the previous draft.
    renaming?.let { conversation ->
        var title by remember(conversation.id) { mutableStateOf(conversation.title) }
        // Confirm passes the draft exactly as typed, whether blank or unchanged.
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(stringResource(R.string.rename)) },
            text = { OutlinedTextField(value = title, onValueChange = { title = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.renameConversation(conversation, title)
                    renaming = null
                }) { Text(stringResource(R.string.rename)) }
            },
            dismissButton = {
                TextButton(onClick = { renaming = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}
