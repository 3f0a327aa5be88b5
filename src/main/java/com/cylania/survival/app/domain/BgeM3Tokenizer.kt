/*
 * Turns text into a list of token ids using a vocabulary of strings and scores read from a JSON
 * tokenizer file. The constructor parses the file once into two maps keyed by token string: one
 * from token to id and one from token to score. Each id is the entry's position in the vocab
 * array. Tokenize splits the text on whitespace, prefixes each word with the space marker, and
 * segments each word separately. It wraps all ids in 0 at the start and 2 at the end.
 */
package com.cylania.survival.app.domain

import java.io.File

/**
 * SentencePiece Unigram tokenizer for BGE-M3.
 * Implements token scoring and best-score segmentation via dynamic programming.
 */
class BgeM3Tokenizer(tokenizerFile: File) {

    /**
     * A token missing from this map counts as score 0 during segmentation.
     */
    private val vocabWithScores: Map<String, Float>
    private val vocab: Map<String, Int>
    /**
     * This id is emitted when no vocabulary piece covers a character.
     */
    private val unkTokenId = 3
    private val spaceToken = "▁"

    init {
        val json = tokenizerFile.readText()
        // The required fields are parsed manually instead of with a JSON library.
        val (parsedVocab, parsedScores) = parseVocabulary(json)
        vocab = parsedVocab
        vocabWithScores = parsedScores
    }

    /**
     * Scans character by character and tracks bracket depth; depth 2 marks one ["token", score]
     * entry. It returns empty maps if "model", a later "vocab", or the following '[' is not found.
     */
    private fun parseVocabulary(json: String): Pair<Map<String, Int>, Map<String, Float>> {
        val vocab = mutableMapOf<String, Int>()
        val scores = mutableMapOf<String, Float>()

        // Find the "model" section
        val modelStart = json.indexOf("\"model\"", 0)
        if (modelStart == -1) return vocab to scores

        // Find the "vocab" section
        val vocabStart = json.indexOf("\"vocab\"", modelStart)
        if (vocabStart == -1) return vocab to scores

        // 7 is the length of "vocab" with its two quotes.
        var i = vocabStart + 7 // Skip past "vocab"

        // Skip to the opening [ of vocab array
        while (i < json.length && json[i] != '[') i++
        if (i >= json.length) return vocab to scores

        var openBrackets = 0
        // This counter advances for every entry that starts with a string, even one without a
        // score. That keeps ids aligned with array positions.
        var currentTokenId = 0

        while (i < json.length) {
            when (json[i]) {
                '[' -> {
                    openBrackets++
                    if (openBrackets == 2) {
                        // Found start of ["token", score] entry
                        i++ // move past '['

                        // Skip whitespace
                        while (i < json.length && json[i].isWhitespace()) i++

                        // Extract string token
                        if (i < json.length && json[i] == '"') {
                            i++ // move past opening "
                            val tokenChars = StringBuilder()
                            while (i < json.length && json[i] != '"') {
                                // Known two-character escapes map to their character; for any
                                // other escape, only the character after the backslash is kept.
                                if (json[i] == '\\' && i + 1 < json.length) {
                                    // Handle escape sequences
                                    when (json[i + 1]) {
                                        'n' -> tokenChars.append('\n')
                                        't' -> tokenChars.append('\t')
                                        'r' -> tokenChars.append('\r')
                                        '\\' -> tokenChars.append('\\')
                                        '"' -> tokenChars.append('"')
                                        else -> tokenChars.append(json[i + 1])
                                    }
                                    i += 2
                                } else {
                                    tokenChars.append(json[i])
                                    i++
                                }
                            }
                            val token = tokenChars.toString()

                            // Skip to the comma or the closing bracket
                            while (i < json.length && json[i] != ',' && json[i] != ']') i++
                            if (i < json.length && json[i] == ',') {
                                i++ // move past comma
                                while (i < json.length && json[i].isWhitespace()) i++

                                // Extract score
                                val scoreStr = StringBuilder()
                                // Only digits, '.' and '-' are collected, so "-8.25" parses to
                                // -8.25; a string that cannot be parsed gives score 0.
                                while (i < json.length && (json[i].isDigit() || json[i] == '.' || json[i] == '-')) {
                                    scoreStr.append(json[i])
                                    i++
                                }
                                val score = scoreStr.toString().toFloatOrNull() ?: 0f

                                // If a token appears twice, the later entry overwrites both its id
                                // and its score.
                                vocab[token] = currentTokenId
                                scores[token] = score
                            }

                            currentTokenId++
                        }
                        // Re-examine the current character (e.g. the closing ']') without advancing
                        continue
                    }
                }
                ']' -> {
                    // When depth returns to 0, the vocab array has closed and parsing stops.
                    openBrackets--
                    if (openBrackets == 0) {
                        break // End of vocab array
                    }
                }
            }
            i++
        }

        return vocab to scores
    }

    /**
     * For example, "hi there" is segmented as "▁hi" and "▁there". Empty or whitespace-only text
     * yields just [0, 2].
     */
    fun tokenize(text: String): List<Int> {
        val finalTokens = mutableListOf<Int>()
        finalTokens.add(0) // BOS token

        // Pre-tokenization (Whitespace splitting and prefixing)
        text.trim()
            .split("\\s+".toRegex())
            .filter { it.isNotEmpty() }
            .forEach { word ->
                val prefixedWord = "$spaceToken$word"
                val tokenized = unigramTokenize(prefixedWord)
                finalTokens.addAll(tokenized)
            }

        finalTokens.add(2) // EOS token
        return finalTokens
    }

    /**
     * dp[i] holds the best total score and its ids for the first i characters. Each position tries
     * every earlier start, so a word of length n checks about n²/2 substrings.
     */
    private fun unigramTokenize(text: String): List<Int> {
        data class Tokenization(val score: Float, val tokens: List<Int>)

        if (text.isEmpty()) return emptyList()

        val n = text.length
        val dp = arrayOfNulls<Tokenization>(n + 1)
        dp[0] = Tokenization(0f, emptyList())

        for (i in 1..n) {
            var bestScore = Float.NEGATIVE_INFINITY
            var bestTokens: List<Int>? = null

            // Try all possible tokens that could end at position i
            for (j in 0 until i) {
                // A null dp[j] means no segmentation reaches j, so j cannot be extended.
                if (dp[j] != null) {
                    val subToken = text.substring(j, i)
                    val tokenId = vocab[subToken]
                    if (tokenId != null) {
                        val score = vocabWithScores[subToken] ?: 0f
                        val totalScore = dp[j]!!.score + score
                        // Because the comparison is strict and j runs upward, ties keep the
                        // smallest j, which is the longest final piece.
                        if (totalScore > bestScore) {
                            bestScore = totalScore
                            bestTokens = dp[j]!!.tokens + tokenId
                        }
                    }
                }
            }

            // Try single character fallback
            if (bestTokens == null && i > 0) {
                // This branch runs only when dp[i - 1] is null, since otherwise the loop above
                // already tried this character. In that case the prefix adds score 0 and no ids.
                val singleChar = text[i - 1].toString()
                val charTokenId = vocab[singleChar]
                if (charTokenId != null) {
                    val charScore = vocabWithScores[singleChar] ?: -10f
                    bestScore = (dp[i - 1]?.score ?: 0f) + charScore
                    bestTokens = (dp[i - 1]?.tokens ?: emptyList()) + charTokenId
                }
            }

            // Fallback to <unk> if no tokenization found
            if (bestTokens == null) {
                if (dp[i - 1] != null) {
                    // This adds the score stored for "<unk>" to the prefix ending one character
                    // earlier.
                    bestScore = dp[i - 1]!!.score + vocabWithScores["<unk>"]!!
                    bestTokens = dp[i - 1]!!.tokens + unkTokenId
                }
            }

            // A null here means no later position can extend from i.
            dp[i] = if (bestTokens != null) Tokenization(bestScore, bestTokens) else null
        }

        // If no segmentation reaches the end of the word, the whole word becomes a single unknown
        // id.
        return dp[n]?.tokens ?: listOf(unkTokenId)
    }
}
