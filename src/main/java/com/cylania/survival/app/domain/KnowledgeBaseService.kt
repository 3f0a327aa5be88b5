package com.cylania.survival.app.domain

import android.content.Context
import android.util.Log
import com.cylania.survival.app.data.Passage
import com.cylania.survival.app.data.PassageDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Service for managing the knowledge base: reading text files,
 * chunking them into passages, generating embeddings, and storing
 * them in the Room database for semantic search.
 *
 * ## Architecture Overview
 *
 * The knowledge base consists of text files in the assets directory:
 * - `assets/kb/en/` - English survival guides
 * - `assets/kb/ru/` - Russian survival guides
 *
 * ## Indexing Process
 *
 * 1. **File Discovery**: Lists all .txt files in kb/en/ and kb/ru/
 * 2. **Skip Check**: Skips files already indexed (by source name)
 * 3. **Chunking**: Breaks files into chunks of up to 3000 characters
 * 4. **Embedding**: Generates an embedding vector for each chunk
 * 5. **Storage**: Inserts passages with embeddings into Room database
 *
 * ## Search Process
 *
 * 1. **Language Detection**: Determines query language
 * 2. **Query Embedding**: Generates embedding for the query
 * 3. **Similarity Search**: Calculates cosine similarity to all passages
 * 4. **Ranking**: Sorts by similarity score
 * 5. **Filtering**: Returns top K most relevant passages
 *
 * @property context Application context for accessing assets
 * @property passageDao Database access for reading/writing passages and embeddings
 * @property embeddingService Service for generating and comparing embeddings
 */
class KnowledgeBaseService(
    private val context: Context,
    private val passageDao: PassageDao,
    private val embeddingService: EmbeddingService
) {
    companion object {
        private const val TAG = "KnowledgeBaseService"
        private const val KB_DIR = "kb"
        private const val CHUNK_SIZE = 3000
        /**
         * With zero overlap, neighbouring chunks share no text.
         */
        private const val CHUNK_OVERLAP = 0
    }

    /**
     * Index the knowledge base with progress updates.
     *
     * Reads all .txt files from assets/kb/en/ and assets/kb/ru/,
     * chunks them into passages, generates embeddings, and stores them
     * in the database.
     *
     * Skips files already indexed - safe to call multiple times.
     *
     * @param onProgress Callback invoked at the start, after each stored passage
     *   and after each skipped file with:
     *   - currentFile: Number of files processed so far
     *   - totalEstimate: Expected total number of files
     *   - totalPassages: Number of passages created so far
     * @return [IndexResult] with statistics about the indexing operation
     */
    suspend fun indexKnowledgeBaseWithProgress(
        onProgress: (currentFile: Int, totalEstimate: Int, totalPassages: Int) -> Unit
    ): IndexResult = withContext(Dispatchers.IO) {
        try {
            Log.i(TAG, "Starting KB indexing...")

            val languages = listOf("en", "ru")
            var totalPassages = 0
            var totalFiles = 0

            // Count total files for progress reporting
            var estimatedTotalFiles = 0
            for (lang in languages) {
                // A missing directory yields null and counts as zero files.
                val files = context.assets.list("$KB_DIR/$lang") ?: emptyArray()
                estimatedTotalFiles += files.filter { it.endsWith(".txt") }.size
            }
            Log.i(TAG, "Expected total files: $estimatedTotalFiles")
            onProgress(0, estimatedTotalFiles, 0) // Initial progress

            for (lang in languages) {
                Log.i(TAG, "Indexing $lang knowledge base...")

                // Get list of .txt files in this language directory
                val files = context.assets.list("$KB_DIR/$lang")?.filter { it.endsWith(".txt") } ?: emptyList()
                Log.d(TAG, "Found ${files.size} files in $lang")

                for (sourceName in files) {
                    // The asset's own name carries its language prefix (kb/ru/ru_water.txt), so it
                    // is stored as it is and keeps same-named guides in en and ru apart.
                    val content = readAssetFile("$KB_DIR/$lang/$sourceName")

                    // Blank files are counted in estimatedTotalFiles but never in totalFiles, so
                    // the final currentFile can stay below totalEstimate.
                    if (content.isNotBlank()) {
                        // Check if this source is already indexed
                        val existingCount = passageDao.getPassagesBySourceSync(sourceName).size
                        // A file counts as indexed once it has at least one stored passage, even
                        // if some of its chunks failed to embed. A file with zero stored passages
                        // is chunked and embedded again on the next call.
                        if (existingCount > 0) {
                            Log.d(TAG, "Skipping already indexed: $sourceName")
                            totalFiles++
                            onProgress(totalFiles, estimatedTotalFiles, totalPassages)
                            continue
                        }

                        // Chunk the content
                        val chunks = TextChunker.chunkText(content, sourceName, CHUNK_SIZE, CHUNK_OVERLAP)
                        Log.d(TAG, "Created ${chunks.size} passages from $sourceName")

                        // Embed and store each chunk
                        var passagesInFile = 0
                        for (chunk in chunks) {
                            // A chunk that fails to embed or insert is logged and skipped, and the
                            // rest of the file still runs. totalPassages counts only stored
                            // passages.
                            try {
                                val embedding = embeddingService.generateEmbedding(chunk.text, chunk.language)

                                passageDao.insertPassage(
                                    Passage(
                                        text = chunk.text,
                                        source = chunk.source,
                                        chunkIndex = chunk.chunkIndex,
                                        language = chunk.language,
                                        embedding = embedding
                                    )
                                )
                                // currentFile does not advance within a file. Only totalPassages
                                // moves until the file's last chunk is done.
                                totalPassages++
                                passagesInFile++
                                // Call progress after each passage
                                onProgress(totalFiles, estimatedTotalFiles, totalPassages)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to embed passage: ${e.message}")
                            }
                        }
                        Log.d(TAG, "Indexed $passagesInFile passages from $sourceName")
                        // The file counts as processed even if every chunk failed.
                        totalFiles++
                    }
                }
            }

            Log.i(TAG, "KB indexing complete: $totalFiles files, $totalPassages passages")
            IndexResult(
                filesIndexed = totalFiles,
                passagesIndexed = totalPassages,
                error = null
            )
        } catch (e: Exception) {
            Log.e(TAG, "KB indexing failed: ${e.message}", e)
            IndexResult(
                filesIndexed = 0,
                passagesIndexed = 0,
                error = e.message
            )
        }
    }

    /**
     * Search the knowledge base for passages most relevant to a query.
     *
     * Performs semantic search using embedding similarity:
     * 1. Detects query language
     * 2. Generates embedding for the query
     * 3. Compares against all passages in the same language
     * 4. Ranks by cosine similarity score
     * 5. Returns top K results
     *
     * Higher similarity scores (closer to 1.0) indicate better matches.
     *
     * @param query Search query in any supported language
     * @param topK Number of results to return (default: 3)
     * @return List of [SearchResult] with passage and similarity score, sorted by relevance
     */
    suspend fun search(query: String, topK: Int = 3): List<SearchResult> = withContext(Dispatchers.IO) {
        try {
            // Only passages in the detected language are scored, so a passage in the other
            // language is never returned.
            val language = detectLanguage(query)
            Log.d(TAG, "Search query language: $language")

            // Generate embedding for query
            val queryEmbedding = embeddingService.generateEmbedding(query, language)

            // Get all passages with embeddings for this language
            val passages = passageDao.getAllPassagesWithEmbeddings(language)

            if (passages.isEmpty()) {
                Log.w(TAG, "No passages found for language: $language")
                return@withContext emptyList()
            }

            // Calculate similarity scores and sort
            val results = passages
                .map { passage ->
                    val score = embeddingService.cosineSimilarity(queryEmbedding, passage.embedding)
                    Pair(score, passage)
                }
                .sortedByDescending { it.first }
                .take(topK)
                .map { (score, passage) ->
                    SearchResult(
                        passage = TextPassage(
                            text = passage.text,
                            source = passage.source,
                            chunkIndex = passage.chunkIndex,
                            language = passage.language
                        ),
                        similarityScore = score
                    )
                }

            Log.d(TAG, "Found ${results.size} relevant passages")
            results
        } catch (e: Exception) {
            // A failure returns an empty list, the same as finding no matches.
            Log.e(TAG, "Search failed: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * Get the full content of a source file by its full name.
     * Language is automatically detected from filename prefix.
     *
     * @param fullSourceName Full source name including language prefix (e.g., "ru_version2_complete_russian.txt")
     * @return The full contents of the source file, or null if not found
     */
    suspend fun getSourceFileByFullName(fullSourceName: String): String? = withContext(Dispatchers.IO) {
        try {
            // Detect language from filename prefix
            val targetLanguage = when {
                // Any name without the "ru_" prefix is looked up under en.
                fullSourceName.startsWith("ru_") -> "ru"
                else -> "en"
            }
            
            // The prefix is kept in the path, so "ru_guide.txt" opens kb/ru/ru_guide.txt. The
            // asset itself must carry the prefix.
            readAssetFile("$KB_DIR/$targetLanguage/$fullSourceName")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read source file: $fullSourceName", e)
            null
        }
    }

    /**
     * Get the full content of a source file.
     * Handles filenames with or without a language prefix.
     *
     * @param filename The filename, optionally prefixed with 'ru_' or 'en_'
     * @return The full contents of the source file, or null if not found
     */
    suspend fun getSourceFile(filename: String): String? = withContext(Dispatchers.IO) {
        try {
            // Detect language from filename prefix or default to English
            val language = when {
                filename.startsWith("ru_") -> "ru"
                else -> "en"
            }
            
            // The assets carry the prefix, so add it where the name has none
            val actualFilename = "${language}_" + filename.removePrefix("${language}_")
            
            readAssetFile("$KB_DIR/$language/$actualFilename")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read source file: $filename", e)
            null
        }
    }

    /**
     * List the .txt files of all language directories, sorted by name.
     */
    suspend fun listSourceFiles(): List<String> = withContext(Dispatchers.IO) {
        val allFiles = mutableListOf<String>()
        // An IOException from listing the assets is not caught here and reaches the caller.
        for (lang in listOf("en", "ru")) {
            val files = context.assets.list("$KB_DIR/$lang")?.filter { it.endsWith(".txt") } ?: emptyList()
            allFiles.addAll(files)
        }
        // Names are sorted with their language prefix, so en_fire.txt and ru_fire.txt both appear,
        // the en names first.
        allFiles.sorted()
    }

    /**
     * Check if the knowledge base has already been indexed.
     */
    suspend fun isIndexed(): Boolean = withContext(Dispatchers.IO) {
        // ru is queried only when en has no passages.
        passageDao.hasPassages("en") || passageDao.hasPassages("ru")
    }

    /**
     * Get statistics about the indexed knowledge base.
     */
    suspend fun getStats(): IndexStats = withContext(Dispatchers.IO) {
        val enCount = passageDao.getPassageCount("en")
        val ruCount = passageDao.getPassageCount("ru")
        IndexStats(
            englishPassages = enCount,
            russianPassages = ruCount,
            totalPassages = enCount + ruCount
        )
    }

    /**
     * use closes the stream even when reading throws. A missing path throws, and inside indexing
     * that reaches the outer catch and ends the whole run.
     */
    private fun readAssetFile(path: String): String {
        return context.assets.open(path).use { input ->
            BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        }
    }
}
