/*
 * Carries counts of indexed files and passages, plus an error message that may be null.
 */
package com.cylania.survival.app.domain

data class IndexResult(
    val filesIndexed: Int,
    val passagesIndexed: Int,
    val error: String?
)
