package com.cylania.survival.app.data

import android.content.Context
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import java.io.FileOutputStream

@Database(
    entities = [Passage::class],
    version = 1,
    exportSchema = false
)
abstract class PassagesDatabase : RoomDatabase() {
    abstract fun passageDao(): PassageDao
    
    companion object {
        @Volatile
        private var INSTANCE: PassagesDatabase? = null
        
        fun getDatabase(context: Context): PassagesDatabase {
            // The copy runs under the lock, so two first callers cannot write the file at once; a
            // caller that waited for the lock returns the instance the first one built.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val dbName = "kb_index.db"
                val dbFile = context.getDatabasePath(dbName)
                
                // Check if we need to copy from assets
                if (!dbFile.exists() && checkAssetExists(context, dbName)) {
                    // The asset is copied only when no file is on disk yet, so an existing
                    // database is never replaced by the bundled one. It is written to a temporary
                    // file first, so a copy cut short leaves no database behind.
                    Log.i(TAG, "Copying passages database from assets")
                    val tmpFile = context.getDatabasePath("$dbName.tmp")
                    try {
                        context.assets.open(dbName).use { input ->
                            // Ensure parent directory exists
                            dbFile.parentFile?.mkdirs()
                            FileOutputStream(tmpFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        tmpFile.renameTo(dbFile)
                        Log.i(TAG, "Passages database copied successfully")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to copy passages database: ${e.message}")
                        // Continue without the asset DB - will be empty but won't crash
                    }
                }
                
                // Room opens the same path as getDatabasePath, so it uses the copied file; if the
                // stored version differs, destructive fallback drops that content instead of
                // failing.
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    PassagesDatabase::class.java,
                    dbName
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
        
        /**
         * Any exception from opening the asset counts as the asset being absent.
         */
        private fun checkAssetExists(context: Context, assetName: String): Boolean {
            return try {
                context.assets.open(assetName).close()
                true
            } catch (e: Exception) {
                false
            }
        }
        
        private const val TAG = "PassagesDatabase"
    }
}
