package com.cylania.survival.app.domain

/**
 * "ru" when most of the text's letters are Cyrillic, otherwise "en".
 */
fun detectLanguage(text: String): String {
    val letters = text.filter { it.isLetter() }
    val cyrillic = letters.count { Character.UnicodeBlock.of(it) == Character.UnicodeBlock.CYRILLIC }
    return if (cyrillic * 2 > letters.length) "ru" else "en"
}
