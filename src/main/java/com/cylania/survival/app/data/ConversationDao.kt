/*
 * Room queries for conversations and their messages. The Flow variants emit again whenever their
 * tables change, so screens collecting them update after inserts, updates and deletes. The suspend
 * variants read once.
 */
package com.cylania.survival.app.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {
    @Query("SELECT * FROM conversations ORDER BY updatedAt DESC")
    fun getAllConversations(): Flow<List<Conversation>>

    /**
     * Messages that share a createdAt keep their insert order through the id tiebreak.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt, id")
    fun getMessagesForConversation(conversationId: Long): Flow<List<Message>>

    @Query("SELECT * FROM messages WHERE conversationId = :conversationId ORDER BY createdAt, id")
    suspend fun getMessagesForConversationSync(conversationId: Long): List<Message>

    @Query("SELECT * FROM conversations WHERE id = :id")
    suspend fun getConversationById(id: Long): Conversation?

    @Insert
    suspend fun insertConversation(conversation: Conversation): Long

    @Update
    suspend fun updateConversation(conversation: Conversation)

    @Delete
    suspend fun deleteConversation(conversation: Conversation)

    /**
     * The cascade on the messages foreign key removes their messages too.
     */
    @Query("DELETE FROM conversations")
    suspend fun deleteAllConversations()

    @Insert
    suspend fun insertMessage(message: Message): Long
}
