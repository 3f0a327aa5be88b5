package com.cylania.survival.app.ui

/**
 * This is an immutable snapshot, so copy() replaces all the progress fields together.
 */
data class IndexingState(
    val isIndexing: Boolean = false,
    val filesIndexed: Int = 0,
    val totalFiles: Int = 82,
    val passagesIndexed: Int = 0,
    val status: String = ""
)
