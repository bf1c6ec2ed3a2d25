/*
 * Holds one poem's record and splits its text into sentences. lines() splits the display text and
 * spokenLines() splits ttsText, both through splitSentences. A sentence ends at each 。！？； mark,
 * and that mark stays at the end of it.
 */
package com.galmeto.app.data

data class PoemEntity(
    val id: Int,
    val title: String,
    val author: String,
    val dynasty: String,
    val theme: Int,
    val weight: Int,
    val text: String,
    val ttsText: String = "",
    val pinyinJson: String = "",
    val tagsJson: String = "",
)

/** 按句末标点（。！？；）切句，标点保留在句尾；末尾未闭合的非空白片段单独成句。 */
fun splitSentences(raw: String): List<String> {
    val out = ArrayList<String>()
    val sb = StringBuilder()
    for (c in raw) {
        sb.append(c)
        if (c in "。！？；") {
            out.add(sb.toString())
            sb.clear()
        }
    }
    /**
     * A tail with no closing mark still becomes a sentence, so "甲。乙" gives ["甲。", "乙"]; a
     * whitespace-only tail or empty input adds nothing.
     */
    if (sb.isNotBlank()) out.add(sb.toString())
    return out
}

/** 出题题面文本 = 原句切句（逐字与 text 一致）；朗读文本可能不同，由 ttsText 单独存。 */
fun PoemEntity.lines(): List<String> = splitSentences(text)

/**
 * A blank ttsText yields an empty list, never the display lines.
 */
fun PoemEntity.spokenLines(): List<String> =
    if (ttsText.isBlank()) emptyList() else splitSentences(ttsText)
