/*
 * Checks both Room databases on fresh in-memory instances. The first test covers conversation
 * order by update time, message order with its source-file fields, and cascading deletes. The
 * second covers passage lookups by language and by source, with embeddings surviving the blob
 * round trip.
 */
package com.cylania.survival.app

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.cylania.survival.app.data.AppDatabase
import com.cylania.survival.app.data.Conversation
import com.cylania.survival.app.data.Message
import com.cylania.survival.app.data.Passage
import com.cylania.survival.app.data.PassagesDatabase
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun conversationsAreNewestFirstAndTakeTheirMessagesWithThem() = runBlocking {
        // In memory, so the test starts empty and writes nothing to disk; the suspend DAO calls
        // run inside runBlocking.
        val db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val dao = db.conversationDao()
        val noon = LocalDateTime.of(2024, 5, 1, 12, 0)
        val older = dao.insertConversation(Conversation(title = "older", createdAt = noon, updatedAt = noon))
        // Both rows share createdAt; only updatedAt, one second later, tells them apart.
        val newer = dao.insertConversation(Conversation(title = "newer", createdAt = noon, updatedAt = noon.plusSeconds(1)))
        dao.insertMessage(Message(conversationId = older, role = "user", content = "hi", createdAt = noon))
        // Its createdAt equals that of "hi", so the order checked below rests on the id tiebreak.
        dao.insertMessage(Message(conversationId = older, role = "assistant", content = "file", createdAt = noon, isSourceFile = true, sourceFileName = "en_water.txt"))

        assertEquals(listOf("newer", "older"), dao.getAllConversations().first().map { it.title })
        val messages = dao.getMessagesForConversation(older).first()
        assertEquals(listOf("hi", "file"), messages.map { it.content })
        assertEquals("en_water.txt", messages[1].sourceFileName)

        // Moving updatedAt a minute later brings the older conversation to the top.
        dao.updateConversation(dao.getConversationById(older)!!.copy(updatedAt = noon.plusMinutes(1)))
        assertEquals(listOf("older", "newer"), dao.getAllConversations().first().map { it.title })
        // Deleting the conversation removes both of its messages through the cascade.
        dao.deleteConversation(dao.getConversationById(older)!!)
        assertTrue(dao.getMessagesForConversationSync(older).isEmpty())
        dao.deleteAllConversations()
        assertNull(dao.getConversationById(newer))
        db.close()
    }

    @Test
    fun passagesAreFoundByLanguageAndSourceWithTheirEmbeddings() {
        // allowMainThreadQueries lets the test call the blocking DAO methods directly; only
        // hasPassages is suspend and needs runBlocking.
        val db = Room.inMemoryDatabaseBuilder(context, PassagesDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.passageDao()
        dao.insertPassage(Passage(text = "boil", source = "en_water.txt", chunkIndex = 0, language = "en", embedding = floatArrayOf(0.6f, -0.8f)))
        dao.insertPassage(Passage(text = "кипятить", source = "ru_water.txt", chunkIndex = 0, language = "ru", embedding = floatArrayOf(1f, 0f)))

        assertTrue(runBlocking { dao.hasPassages("ru") })
        // A language with no rows gives false, not an error.
        assertFalse(runBlocking { dao.hasPassages("de") })
        assertEquals(1, dao.getPassageCount("en"))
        assertEquals(listOf("кипятить"), dao.getAllPassagesWithEmbeddings("ru").map { it.text })
        // The float-to-bytes round trip must be exact, hence the zero tolerance.
        assertArrayEquals(floatArrayOf(0.6f, -0.8f), dao.getPassagesBySourceSync("en_water.txt").single().embedding, 0f)
        db.close()
    }
}
