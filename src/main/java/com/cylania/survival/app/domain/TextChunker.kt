package com.cylania.survival.app.domain

/**
 * Splits text into semantic chunks suitable for embedding.
 */
object TextChunker {

    /**
     * Chunk text into passages of ~chunkSize characters with overlap.
     * Prefers splitting at section boundaries (## and ### headers), then at blank lines.
     */
    fun chunkText(
        text: String,
        source: String,
        chunkSize: Int = 500,
        chunkOverlap: Int = 50
    ): List<TextPassage> {
        val chunks = mutableListOf<TextPassage>()
        var chunkIndex = 0

        // Split on ## and ### headers first to preserve document structure
        val sectionPattern = Regex("^(#{2,3}\\s+.+)$", RegexOption.MULTILINE)
        // Headers are two or three #s plus whitespace at a line start, so # titles and #### lines
        // stay inside the surrounding section.
        val sections = text.split(sectionPattern)
        // split() drops the matched headers, so collect them separately
        val headers = sectionPattern.findAll(text).map { it.value }.toList()

        // Reconstruct sections with their headers
        val sectionBlocks = buildSectionBlocks(sections, headers)

        for (section in sectionBlocks) {
            val trimmed = section.trim()
            // Empty or all-blank input yields no blocks, so an empty list is returned.
            if (trimmed.isEmpty()) continue

            // If section fits in one chunk, use it directly
            if (trimmed.length <= chunkSize) {
                chunks.add(
                    TextPassage(
                        text = trimmed,
                        source = source,
                        chunkIndex = chunkIndex++,
                        language = detectLanguage(trimmed)
                    )
                )
                continue
            }

            // Split large sections at paragraph boundaries
            val sectionChunks = chunkByParagraphs(trimmed, chunkSize, chunkOverlap, source, chunkIndex)
            chunks.addAll(sectionChunks)
            chunkIndex += sectionChunks.size
        }

        return chunks
    }

    private fun buildSectionBlocks(sections: List<String>, headers: List<String>): List<String> {
        val blocks = mutableListOf<String>()
        var i = 1

        // First element before any header
        if (sections.isNotEmpty() && sections[0].isNotBlank()) {
            blocks.add(sections[0])
        }

        // Each following section is preceded by its header
        while (i < sections.size && i - 1 < headers.size) {
            // findAll returns headers in the same order split cut at them, so header i-1 belongs
            // right before section i.
            val header = headers[i - 1]
            val content = sections[i]
            // Content usually starts with the newline that ended the header line, which leaves a
            // blank line and makes the header its own paragraph later.
            blocks.add("$header\n$content")
            i++
        }

        return blocks
    }

    private fun chunkByParagraphs(
        section: String,
        chunkSize: Int,
        overlap: Int,
        source: String,
        startIndex: Int
    ): List<TextPassage> {
        val chunks = mutableListOf<TextPassage>()
        val paragraphs = section.split("\n\n").filter { it.isNotBlank() }
        var currentChunk = StringBuilder()
        var chunkIndex = startIndex

        for (para in paragraphs) {
            val trimmedPara = para.trim()
            if (trimmedPara.isEmpty()) continue

            // If adding this paragraph exceeds chunk size, finalize current chunk
            if (currentChunk.length + trimmedPara.length > chunkSize) {
                if (currentChunk.isNotEmpty()) {
                    chunks.add(
                        TextPassage(
                            text = currentChunk.toString(),
                            source = source,
                            chunkIndex = chunkIndex++,
                            language = detectLanguage(currentChunk.toString())
                        )
                    )
                }
                currentChunk = StringBuilder()
            }

            // If single paragraph is larger than chunk size, split it into fixed-size pieces
            if (trimmedPara.length > chunkSize) {
                var rest = trimmedPara
                // overlap must stay below chunkSize: if they are equal, rest never shrinks, and if
                // overlap is larger, substring throws. With 1200 chars, 500 and 50, the pieces are
                // 0-500 and 450-950, and 900-1200 carries on.
                while (rest.length > chunkSize) {
                    val part = rest.take(chunkSize)
                    chunks.add(
                        TextPassage(
                            text = part,
                            source = source,
                            chunkIndex = chunkIndex++,
                            language = detectLanguage(part)
                        )
                    )
                    // Keep overlap
                    rest = rest.substring(chunkSize - overlap)
                }
                // The tail, which is at most chunkSize long, stays open so the following
                // paragraphs can join it.
                currentChunk = StringBuilder(rest)
            } else {
                if (currentChunk.isNotEmpty()) {
                    currentChunk.append(" ")
                }
                // Paragraphs are joined with one space, so blank-line breaks are lost inside a
                // chunk.
                currentChunk.append(trimmedPara)
            }
        }

        // Don't forget the last chunk
        if (currentChunk.isNotEmpty()) {
            chunks.add(
                TextPassage(
                    text = currentChunk.toString(),
                    source = source,
                    chunkIndex = chunkIndex,
                    language = detectLanguage(currentChunk.toString())
                )
            )
        }

        return chunks
    }
}
