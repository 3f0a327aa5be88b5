package com.cylania.survival.app.domain

/**
 * A single search result with similarity score.
 */
data class SearchResult(
    val passage: TextPassage,
    val similarityScore: Float
)
