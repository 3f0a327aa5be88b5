/*
 * A closed set of UI states, where only Streaming and Error carry data.
 */
package com.cylania.survival.app.ui

sealed class UiState {
    object Idle : UiState()
    object Loading : UiState()
    data class Streaming(val response: String) : UiState()
    data class Error(val message: String) : UiState()
}
