/*
 * Queries over stored knowledge-base passages, filtered by language or by source. Every query
 * except hasPassages blocks, and Room rejects blocking queries on the main thread unless the
 * database allows them.
 */
package com.cylania.survival.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PassageDao {
    @Query("SELECT * FROM passages WHERE source = :source ORDER BY chunkIndex")
    fun getPassagesBySourceSync(source: String): List<Passage>

    @Insert
    fun insertPassage(passage: Passage): Long

    @Query("SELECT * FROM passages WHERE language = :language")
    fun getAllPassagesWithEmbeddings(language: String): List<Passage>

    @Query("SELECT EXISTS(SELECT 1 FROM passages WHERE language = :language)")
    suspend fun hasPassages(language: String): Boolean

    @Query("SELECT COUNT(*) FROM passages WHERE language = :language")
    fun getPassageCount(language: String): Int
}
