/*
 * Unit-tests the text rules behind search with plain JUnit and no Android runtime: language choice
 * by letter counts, tokenization against a small vocab file, header-, paragraph- and size-based
 * chunking, and title casing of display names.
 */
package com.cylania.survival.app

import com.cylania.survival.app.domain.BgeM3Tokenizer
import com.cylania.survival.app.domain.TextChunker
import com.cylania.survival.app.domain.detectLanguage
import com.cylania.survival.app.util.titlecase
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class TextRulesTest {
    @Test
    fun languageFollowsTheMajorityOfLetters() {
        assertEquals("ru", detectLanguage("Как очистить воду?"))
        assertEquals("en", detectLanguage("How do I purify water?"))
        // Cyrillic letters outnumber the Latin ones here, so the answer is "ru".
        assertEquals("ru", detectLanguage("Fire: как развести костёр"))
        assertEquals("en", detectLanguage("Boil the water, кипяток"))
        // With no letters at all the result is "en".
        assertEquals("en", detectLanguage("42 ?"))
    }

    @Test
    fun tokenizerTakesTheBestScoringSplitAndFallsBackToUnk() {
        val file = File.createTempFile("tokenizer", ".json").apply { deleteOnExit() }
        file.writeText("""{"model":{"vocab":[["<s>",0],["<pad>",0],["</s>",0],["<unk>",-100],""" +
            """["▁hi",-10],["▁h",-5],["i",-4],["▁",-10]]}}""")
        // Ids are positions in the vocab: <s> 0, </s> 2, <unk> 3, ▁h 5, i 6, ▁ 7.
        val tokenizer = BgeM3Tokenizer(file)
        // "▁h" + "i" (-9) beats the longer "▁hi" (-10); "x" is in no piece
        assertEquals(listOf(0, 5, 6, 7, 3, 2), tokenizer.tokenize(" hi x "))
        // Whitespace alone yields only the start and end ids.
        assertEquals(listOf(0, 2), tokenizer.tokenize("   "))
    }

    @Test
    fun chunksFollowHeadersThenParagraphsThenOverlappingPieces() {
        val long = (0 until 250).joinToString("") { ('a' + it % 26).toString() }
        val text = "intro\n## Water\nBoil it.\n#### still water\n### Огонь\nКостёр.\n## Long\n" +
            "x".repeat(60) + "\n\n" + "y".repeat(60) + "\n\n" + long
        // With size 100 and overlap 10 each piece starts 90 after the last: 0–100, 90–190,
        // 180–250.
        val chunks = TextChunker.chunkText(text, "en_guide.txt", chunkSize = 100, chunkOverlap = 10)
        // "## Long " is 8 characters, plus 60 x's gives 68; adding the y paragraph would pass 100,
        // so it starts its own chunk.
        assertEquals(
            listOf(
                "intro", "## Water\n\nBoil it.\n#### still water", "### Огонь\n\nКостёр.",
                "## Long " + "x".repeat(60), "y".repeat(60),
                long.substring(0, 100), long.substring(90, 190), long.substring(180)
            ),
            chunks.map { it.text }
        )
        assertEquals((0..7).toList(), chunks.map { it.chunkIndex })
        // The third chunk is "ru" despite the en_ file name, so language follows the chunk text.
        assertEquals(listOf("en", "en", "ru"), chunks.take(3).map { it.language })
    }

    @Test
    fun displayNamesAreTitleCased() {
        assertEquals("Dry Food Ration", "dry_food-ration".titlecase())
        assertEquals("First Aid", "first aid".titlecase())
        // Only the first letter is raised; later capitals stay.
        assertEquals("McDonald", "mcDonald".titlecase())
    }
}
