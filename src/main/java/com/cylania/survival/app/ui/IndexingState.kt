/*
 * Immutable snapshot of indexing progress: files and passages done, plus a status message.
 */
package com.cylania.survival.app.ui

data class IndexingState(
    val isIndexing: Boolean = false,
    val filesDone: Int = 0,
    val totalFiles: Int = 82,
    val passagesDone: Int = 0,
    val message: String = ""
)
