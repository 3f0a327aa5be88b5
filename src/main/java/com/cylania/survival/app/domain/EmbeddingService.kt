package com.cylania.survival.app.domain

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.sqrt

/**
 * On-device embedding generation service using a BGE-M3 ONNX model
 * with 1024-dimensional embeddings.
 *
 * Thread-safe singleton that loads the ONNX model once and reuses it.
 */
class EmbeddingService private constructor(context: Context) {

    companion object {
        private const val TAG = "EmbeddingService"
        private const val MODEL_DIR = "embedding"
        private const val MODEL_ONNX = "model_bge.onnx"
        private const val TOKENIZER_FILE = "tokenizer_bge.json"
        private const val EMBEDDING_DIMENSION = 1024

        /**
         * Volatile so a thread that reads instance outside the lock sees the fully constructed
         * service.
         */
        @Volatile
        private var instance: EmbeddingService? = null

        fun getInstance(context: Context): EmbeddingService {
            return instance ?: synchronized(this) {
                // Holds only the application context, so the singleton never keeps an Activity
                // alive. If the constructor throws, instance stays null and the next call tries
                // again.
                instance ?: EmbeddingService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private val ortEnv: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val session: OrtSession
    private val tokenizer: BgeM3Tokenizer

    init {
        try {
            Log.i(TAG, "Initializing EmbeddingService...")

            // Copy model files from assets to app-specific directory
            val modelDir = copyModelFromAssets(context)

            // Load ONNX model
            val modelPath = File(modelDir, MODEL_ONNX).absolutePath
            Log.i(TAG, "Loading ONNX model from: $modelPath")

            val sessionOptions = OrtSession.SessionOptions()

            // The session is created once and shared by every embedding call for the life of the
            // service.
            session = ortEnv.createSession(modelPath, sessionOptions)
            Log.i(TAG, "ONNX model loaded successfully")
            Log.i(TAG, "Input names: ${session.inputNames}")
            Log.i(TAG, "Output names: ${session.outputNames}")

            // Load tokenizer
            val tokenizerPath = File(modelDir, TOKENIZER_FILE)
            tokenizer = BgeM3Tokenizer(tokenizerPath)

        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError: Device cannot load model (${e.message})", e)
            // Rethrown unwrapped so callers can still tell a memory failure from other init
            // errors.
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to initialize EmbeddingService: ${e.message}", e)
            // Every other failure is wrapped, so getInstance surfaces it as a RuntimeException.
            throw RuntimeException("Failed to initialize EmbeddingService", e)
        }
    }

    /**
     * Copies model files from assets to app-specific files directory.
     * Model is placed in filesDir/embedding/model_bge.onnx
     */
    private fun copyModelFromAssets(context: Context): File {
        val modelDir = File(context.filesDir, MODEL_DIR)
        
        // Files are copied only when the directory is absent; an existing directory is reused as
        // it is. The copy goes to a temporary directory that takes the final name only once every
        // file is written, so a copy cut short is done again on the next start.
        if (!modelDir.exists()) {
            val tmpDir = File(context.filesDir, "$MODEL_DIR.tmp")
            tmpDir.deleteRecursively()
            tmpDir.mkdirs()
            
            Log.i(TAG, "Copying model from assets to: ${modelDir.absolutePath}")

            try {
                context.assets.apply {
                    // List all files in assets/embedding/
                    val files = list(MODEL_DIR) ?: emptyArray()
                    
                    files.forEach { filename ->
                        val outFile = File(tmpDir, filename)
                        // Ensure parent directories exist
                        outFile.parentFile?.mkdirs()
                        
                        // Asset paths are relative to the assets root, so the folder prefix is
                        // required here.
                        open("$MODEL_DIR/$filename").use { input ->
                            FileOutputStream(outFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        Log.d(TAG, "Copied $filename")
                    }

                    Log.i(TAG, "Copied ${files.size} files to model directory")
                }
                tmpDir.renameTo(modelDir)

            } catch (e: Exception) {
                Log.e(TAG, "Failed to copy model from assets", e)
                throw e
            }
        }

        return modelDir
    }

    /**
     * Generates embedding for the given text from the model's sentence embedding output.
     *
     * @param text The input text to embed
     * @return L2-normalized embedding
     */
    suspend fun generateEmbedding(text: String, language: String = "en"): FloatArray = 
        withContext(Dispatchers.IO) {
        try {
            // Tokenize input text
            val tokenIds = tokenizer.tokenize(text)
            // Wrapping in arrayOf gives a batch of one, shape [1, tokenCount].
            val inputIds = tokenIds.map { it.toLong() }.toLongArray()
            // All ones because the single sequence has no padding to mask out.
            val attentionMask = LongArray(tokenIds.size) { 1L }

            // Create ONNX tensors
            val inputIdsTensor = OnnxTensor.createTensor(ortEnv, arrayOf(inputIds))
            val attentionMaskTensor = OnnxTensor.createTensor(ortEnv, arrayOf(attentionMask))

            // Run inference
            val inputs = mapOf(
                "input_ids" to inputIdsTensor,
                "attention_mask" to attentionMaskTensor
            )
            // Map keys must match the model's input names logged at load time.
            val result = session.run(inputs)

            // Sentence embeddings are at index 1 when the model has more than one output
            val sentenceEmbeddingTensor = (if (result.size() > 1) result[1] else result[0])
                ?: throw IllegalStateException("Failed to get sentence_embedding output")

            // ONNX returns Object, need to handle dynamically
            val rawValue = try {
                sentenceEmbeddingTensor.value
            } catch (e: OrtException) {
                Log.e(TAG, "Failed to get value from tensor: ${e.message}")
                throw e
            }

            // With batch=1, output is Array<FloatArray> (2D)
            @Suppress("UNCHECKED_CAST")
            val outputBatch = rawValue as? Array<FloatArray>
            if (outputBatch == null) {
                Log.e(TAG, "Failed to cast output to Array<FloatArray>, got: ${rawValue?.javaClass?.name}")
                throw IllegalStateException("Unexpected sentence_embedding output")
            }

            // Copied so the returned array does not share storage with the tensor value that
            // result.close() releases.
            val embedding = outputBatch[0].copyOf()
            Log.d(TAG, "Generated embedding with dim=${embedding.size}")

            // Unit length lets cosineSimilarity be a plain dot product.
            val normalizedEmbedding = normalizeVector(embedding)

            // Close tensors and result
            inputIdsTensor.close()
            attentionMaskTensor.close()
            result.close()

            // Only the first 50 characters of the text are logged.
            Log.d(TAG, "Generated embedding for text: '${text.take(50)}...' (dim=${normalizedEmbedding.size})")
            normalizedEmbedding

        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError during embedding generation", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate embedding: ${e.message}", e)
            throw RuntimeException("Embedding generation failed", e)
        }
    }

    /**
     * Performs mean pooling over token embeddings.
     * Sums all token embeddings and divides by sequence length.
     *
     * @param hiddenData 2D array of hidden states (seq_len x hidden_dim)
     * @return 1D array of pooled embedding (hidden_dim)
     */
    private fun meanPooling(hiddenData: Array<FloatArray>): FloatArray {
        if (hiddenData.isEmpty()) {
            return FloatArray(EMBEDDING_DIMENSION)
        }

        val seqLen = hiddenData.size
        val hiddenDim = hiddenData[0].size

        // Sum all token embeddings
        val pooled = FloatArray(hiddenDim) { 0f }
        for (seqIdx in 0 until seqLen) {
            for (hiddenIdx in 0 until hiddenDim) {
                pooled[hiddenIdx] += hiddenData[seqIdx][hiddenIdx]
            }
        }

        // Divide by sequence length for mean pooling
        for (i in pooled.indices) {
            pooled[i] /= seqLen.toFloat()
        }

        return pooled
    }

    /**
     * Batch generate embeddings for multiple texts.
     *
     * @param texts List of texts to embed
     * @param language Language of the texts
     * @return List of embeddings
     */
    suspend fun generateEmbeddings(texts: List<String>, language: String = "en"): List<FloatArray> =
        withContext(Dispatchers.IO) {
            // Texts run one after another, one inference per text; output order matches input
            // order.
            texts.map { text -> generateEmbedding(text, language) }
        }

    /**
     * L2-normalizes a vector to unit length.
     *
     * @param vector The input vector to normalize
     * @return L2-normalized vector with magnitude 1.0
     */
    private fun normalizeVector(vector: FloatArray): FloatArray {
        // Calculate L2 norm (magnitude)
        var sum = 0f
        for (f in vector) {
            sum += f * f
        }
        val magnitude = sqrt(sum)
        
        // Avoid division by zero
        if (magnitude < 1e-10) {
            // Near-zero vectors, such as all zeros, come back unchanged rather than dividing by
            // about zero. Example: [3, 4] has magnitude 5 and becomes [0.6, 0.8].
            return vector
        }
        
        // Normalize each component
        return vector.map { it / magnitude }.toFloatArray()
    }

    /**
     * Calculates the dot product of two embeddings, which equals their cosine
     * similarity when both are L2-normalized.
     *
     * @param a First embedding
     * @param b Second embedding
     * @return Dot product of the two embeddings
     */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        // Throws IllegalArgumentException when the lengths differ.
        require(a.size == b.size) {
            "Vectors must have same dimension"
        }

        // No normalization happens here, so the result equals cosine similarity only for unit
        // vectors. Example: [0.6, 0.8] and [1, 0] give 0.6.
        var dotProduct = 0f
        for (i in a.indices) {
            dotProduct += a[i] * b[i]
        }
        
        return dotProduct
    }

    /**
     * Closes the session and releases resources.
     * Call this when the service is no longer needed.
     */
    fun close() {
        try {
            session.close()
            Log.i(TAG, "EmbeddingService closed")
        } catch (e: Exception) {
            Log.e(TAG, "Error closing session", e)
        }
    }

}
