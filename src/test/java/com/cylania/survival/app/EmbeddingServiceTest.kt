/*
 * Tests the embedding service singleton. The first test checks vector length, self-similarity,
 * similarity ordering and the length check on mismatched vectors. The second checks that a first
 * getInstance which fails while reading assets does not stop a later call from building a working
 * instance.
 */
package com.cylania.survival.app

import android.app.Application
import android.content.ContextWrapper
import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import com.cylania.survival.app.domain.EmbeddingService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class EmbeddingServiceTest {
    @After
    fun tearDown() = resetApp()

    @Test
    fun embeddingsAreUnitVectorsComparedByDotProduct() = runBlocking {
        val service = EmbeddingService.getInstance(ApplicationProvider.getApplicationContext())
        val (water, fire) = service.generateEmbeddings(listOf("boil the water", "light the fire"))
        assertEquals(1024, water.size)
        // A vector compared with itself scores 1 within 1e-4, which fits unit-length embeddings.
        assertEquals(1f, service.cosineSimilarity(water, water), 1e-4f)
        val alike = service.cosineSimilarity(water, service.generateEmbedding("water to boil"))
        assertTrue(alike > service.cosineSimilarity(water, fire))
        // Vectors of different lengths are rejected.
        assertThrows(IllegalArgumentException::class.java) { service.cosineSimilarity(water, FloatArray(3)) }
        service.close()
    }

    @Test
    fun aModelCopyCutShortIsDoneAgainOnTheNextStart() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Returns itself as the application context, so the failing assets are what getInstance
        // sees even if it asks for the application context.
        val fullStorage = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getAssets(): AssetManager = throw IOException("No space left on device")
        }
        assertThrows(RuntimeException::class.java) { EmbeddingService.getInstance(fullStorage) }
        // After the failure, a normal context still yields a 1024-length embedding, so the failed
        // attempt does not stick.
        assertEquals(1024, EmbeddingService.getInstance(app).generateEmbedding("water").size)
    }
}
