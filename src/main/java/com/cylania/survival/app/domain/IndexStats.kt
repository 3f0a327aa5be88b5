/*
 * Holds the English, Russian and total passage counts as three independently stored integers.
 */
package com.cylania.survival.app.domain

data class IndexStats(
    val englishPassages: Int,
    val russianPassages: Int,
    val totalPassages: Int
)
