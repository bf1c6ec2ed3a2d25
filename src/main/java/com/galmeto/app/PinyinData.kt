/*
 * Holds a poem's title, author and lines, plus text-to-speech hints that default to empty.
 */
package com.galmeto.app

data class PinyinData(
    val title: String,
    val author: String,
    /** One entry per line. */
    val lines: List<String>,
    /** TTS hint for the title. */
    val ttsTitle: String = "",
    val ttsAuthor: String = "",
)
