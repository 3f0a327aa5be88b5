package com.cylania.survival.app

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.room.RoomDatabase
import androidx.test.core.app.ApplicationProvider
import com.cylania.survival.app.ui.ChatViewModel
import com.cylania.survival.app.data.AppDatabase
import com.cylania.survival.app.data.PassagesDatabase
import com.cylania.survival.app.domain.EmbeddingService
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Each test starts as a fresh install: the singletons outlive a test in Robolectric's sandbox, and
 * so do the app's databases and files.
 */
fun resetApp() {
    for ((type, name) in listOf(
        AppDatabase::class.java to "INSTANCE",
        PassagesDatabase::class.java to "INSTANCE",
        EmbeddingService::class.java to "instance",
        // lifecycle keeps the first Application it is given, which would point at old files
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance"
    )) {
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? RoomDatabase)?.close()
        field.set(null, null)
    }
    val app = ApplicationProvider.getApplicationContext<Application>()
    app.databaseList().forEach { app.deleteDatabase(it) }
    File(app.filesDir, "embedding").deleteRecursively()
}

/**
 * Runs the main looper until the condition holds; the app's background work goes on meanwhile.
 */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Until the start has indexed the knowledge base or found it stored.
 */
fun waitForKnowledgeBase(viewModel: ChatViewModel, timeoutMs: Long = 30_000) =
    waitFor(timeoutMs) { viewModel.indexingState.value.let { !it.isIndexing && it.message.isNotEmpty() } }
