package com.cylania.survival.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * A stored passage of the knowledge base; the embedding is kept as a BLOB.
 */
@Entity(tableName = "passages", indices = [Index("source"), Index("language")])
@TypeConverters(Converters::class)
data class Passage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val text: String,
    val source: String,
    val chunkIndex: Int,
    val language: String,
    val embedding: FloatArray
)
