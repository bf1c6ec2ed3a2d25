/*
 * Turns a poem's tagsJson object into a map from dimension key to tag set. The map keeps the key
 * order and tag order of the JSON. of() applies parse() to one poem.
 */
package com.galmeto.app.data

import org.json.JSONObject

/**
 * 主题/意象标签：tagsJson 解析为 维度 key → 标签集合。
 * 空白标签跳过，无有效标签的维度不收录。
 */
object PoemTags {
    fun parse(raw: String): Map<String, Set<String>> {
        if (raw.isBlank()) return emptyMap()
        // Malformed JSON returns an empty map instead of throwing.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val out = LinkedHashMap<String, Set<String>>()
        for (k in o.keys()) {
            // Keys whose value is not an array are skipped.
            val arr = o.optJSONArray(k) ?: continue
            val set = LinkedHashSet<String>(arr.length())
            for (i in 0 until arr.length()) {
                val s = arr.optString(i, "")
                if (s.isNotBlank()) set.add(s)
            }
            if (set.isNotEmpty()) out[k] = set
        }
        return out
    }

    fun of(poem: PoemEntity): Map<String, Set<String>> = parse(poem.tagsJson)
}
