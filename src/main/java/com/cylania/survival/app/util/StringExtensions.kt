/*
 * Converts underscore-, hyphen- or space-separated text into capitalized, space-joined words.
 */
package com.cylania.survival.app.util

/**
 * Empty pieces are kept, so "a__b" becomes "A  B".
 */
fun String.titlecase(): String =
    split("_", " ", "-").joinToString(" ") { s ->
        if (s.isNotEmpty())
            s[0].let {
                if (it.isLowerCase()) it.titlecase() else it.toString()
            } + s.substring(1)
        else s
    }
