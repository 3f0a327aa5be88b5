/*
 * Wires a two-route navigation graph, chat and conversation list, around one ChatViewModel passed
 * in by the caller, so both screens read and change the same state. Every callback calls the view
 * model first and then navigates, so the state is updated before the next screen shows.
 */
package com.cylania.survival.app

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cylania.survival.app.ui.ChatScreen
import com.cylania.survival.app.ui.ChatViewModel
import com.cylania.survival.app.ui.ConversationListScreen

@Composable
fun AppNavHost(viewModel: ChatViewModel) {
    val navController = rememberNavController()

    NavHost(navController = navController, startDestination = "chat") {
        composable("chat") {
            ChatScreen(
                viewModel = viewModel,
                onOpenHistory = {
                    viewModel.saveCurrentConversation()
                    navController.navigate("conversations")
                },
            )
        }
        // Opening or creating a conversation pushes a new chat entry on top of this list. Back
        // instead restores the earlier conversation and pops to the chat entry already below.
        composable("conversations") {
            ConversationListScreen(
                viewModel = viewModel,
                onConversationClick = { conversationId ->
                    viewModel.selectConversation(conversationId)
                    navController.navigate("chat")
                },
                onBack = {
                    viewModel.restorePreviousConversation()
                    navController.popBackStack()
                },
                onCreateConversation = {
                    viewModel.createNewConversation()
                    navController.navigate("chat")
                },
            )
        }
    }
}
