/*
 * Room row for one conversation; id 0 lets the database assign the key on insert.
 */
package com.cylania.survival.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

@Entity(tableName = "conversations")
data class Conversation(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val createdAt: LocalDateTime,
    val updatedAt: LocalDateTime
)
