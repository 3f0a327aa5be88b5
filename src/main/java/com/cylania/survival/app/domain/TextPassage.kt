package com.cylania.survival.app.domain

/**
 * A passage of text with metadata.
 */
data class TextPassage(
    val text: String,
    val source: String,
    val chunkIndex: Int,
    val language: String
)
