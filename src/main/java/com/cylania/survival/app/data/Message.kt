/*
 * Room row for one chat message, tied to its conversation by a foreign key. The conversationId
 * index serves per-conversation queries and cascading deletes without scanning the whole table.
 */
package com.cylania.survival.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * A conversation's messages are deleted with it.
 */
@Entity(
    tableName = "messages",
    foreignKeys = [ForeignKey(
        entity = Conversation::class,
        parentColumns = ["id"],
        childColumns = ["conversationId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("conversationId")]
)
data class Message(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val conversationId: Long,
    val role: String,
    val content: String,
    val createdAt: LocalDateTime,
    val isSourceFile: Boolean = false,
    val sourceFileName: String? = null
)
