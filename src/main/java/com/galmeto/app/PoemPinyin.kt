/*
 * Turns a poem's stored pinyin JSON into display data. parsePinyin decodes the JSON, and
 * displayPinyin prefers the poem's own pinyin over the assets copy, filling only blank speech
 * title or author from assets. Each line is then passed through punctuatePinyinLine, which pairs
 * every CJK ideograph of the original line with one syllable and copies the punctuation back in.
 * Any mismatch returns the plain pinyin unchanged.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemEntity
import com.galmeto.app.data.lines
import org.json.JSONArray
import org.json.JSONObject

private const val PINYIN_OPENING = "“‘（《〈「『"
private const val PINYIN_PUNCT   = "，。！？；：、,.!?;:…—·（）《》〈〉「」『』“”‘’"

/** 解析拼音 JSON：l 為各句拼音，t/a 為標題與作者，tts_t/tts_a 給語音用。解析失敗回 null。 */
fun parsePinyin(raw: String): PinyinData? {
    // Malformed JSON yields null instead of throwing. Missing keys become empty strings, and a
    // missing "l" array becomes no lines.
    return try {
        val obj = JSONObject(raw)
        val arr = obj.optJSONArray("l") ?: JSONArray()
        PinyinData(
            title = obj.optString("t", ""),
            author = obj.optString("a", ""),
            lines = (0 until arr.length()).map { i -> arr.optString(i, "") },
            ttsTitle = obj.optString("tts_t", ""),
            ttsAuthor = obj.optString("tts_a", "")
        )
    } catch (_: Exception) { null }
}

/**
 * 拼音本身沒有標點時，依原文逐字對齊音節並補回原文的標點；
 * 音節數對不上就原樣返回拼音。
 */
fun punctuatePinyinLine(chinese: String?, pinyin: String): String {
    if (chinese.isNullOrBlank() || pinyin.isBlank()) return pinyin
    // Pinyin that already has any punctuation is kept as is, so marks are never doubled.
    if (pinyin.any { it in PINYIN_PUNCT }) return pinyin
    val syllables = pinyin.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (syllables.isEmpty()) return pinyin
    val out = StringBuilder()
    var si = 0
    for (ch in chinese) {
        // CJK 統一漢字區段才對應一個音節
        if (ch.code in 0x4E00..0x9FFF) {
            if (si >= syllables.size) return pinyin
            // A space goes before each syllable except after an opening mark. For example, "《静夜思》"
            // with "jing ye si" gives "《jing ye si》".
            if (out.isNotEmpty() && out.last() !in PINYIN_OPENING) out.append(' ')
            out.append(syllables[si++])
        } else if (ch in PINYIN_PUNCT) out.append(ch)
    }
    // Leftover syllables mean the alignment failed, so the original pinyin is returned. Characters
    // that are neither ideographs nor listed punctuation are dropped.
    return if (si == syllables.size && out.isNotEmpty()) out.toString() else pinyin
}

/** 取得顯示用拼音：優先用詩本身的拼音，缺的語音標題/作者由 assets 補上，並逐句補標點。 */
fun displayPinyin(poem: PoemEntity, assets: PinyinData?): PinyinData? {
    val cachedRaw = poem.pinyinJson.takeIf { it.isNotBlank() }
    val cached = cachedRaw?.let { parsePinyin(it) }
    val base: PinyinData? = when {
        // 只有 cached 缺 tts_t/tts_a 而 assets 有值時，才用 assets 補上。
        cached == null -> assets
        else -> {
            val needTitle = cached.ttsTitle.isBlank() && !assets?.ttsTitle.isNullOrBlank()
            val needAuthor = cached.ttsAuthor.isBlank() && !assets?.ttsAuthor.isNullOrBlank()
            if (!needTitle && !needAuthor) cached
            else cached.copy(
                ttsTitle = if (cached.ttsTitle.isBlank()) assets?.ttsTitle ?: "" else cached.ttsTitle,
                ttsAuthor = if (cached.ttsAuthor.isBlank()) assets?.ttsAuthor ?: "" else cached.ttsAuthor
            )
        }
    }
    val orig = poem.lines()
    // Pinyin lines beyond the original line count get a null original and pass through unchanged.
    if (base == null || orig.isEmpty()) return base
    return base.copy(lines = base.lines.mapIndexed { i, p -> punctuatePinyinLine(orig.getOrNull(i), p) })
}
