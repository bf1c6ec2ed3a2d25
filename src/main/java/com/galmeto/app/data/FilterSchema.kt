/*
 * Holds the filter dimensions parsed from JSON and uses them to answer lookups, clean saved filter
 * state and check tag maps against the vocabulary. Parsing runs parse into fromJson, which drops
 * malformed options and dimensions, sorts what remains and throws if nothing is left; parse turns
 * any throw into null. The byKey index is built once at construction and serves the lookups and
 * tagsViolation, while sanitize walks dimensions in their sorted order.
 */
package com.galmeto.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 筛选体系的单一数据源。
 *
 * 词表随数据走，代码不写死。每个维度由 `dimensions` 定义，选项一次定义、别处都从这里读；
 * 没有可用选项的维度在解析时丢弃。
 *
 * schema JSON = assets/filter_schema.json。加载时在 SharedPreferences 保存的版本
 * （[FilterSchemaStore]）与随 APK 发布的 assets 版本之间取 version 较大者。
 */
data class FilterSchema(
    val version: Int,
    val dimensions: List<FilterDimension>,
) {
    /**
     * associateBy keeps the last dimension for a repeated key, so lookups see only that one while
     * sanitize still visits every entry in dimensions.
     */
    private val byKey: Map<String, FilterDimension> = dimensions.associateBy { it.key }

    fun dimension(key: String): FilterDimension? = byKey[key]

    /** 某维的全部选项 value（未知维 → 空集） */
    fun optionValues(key: String): Set<String> =
        byKey[key]?.options?.mapTo(mutableSetOf()) { it.value } ?: emptySet()

    /** 维度的显示名（未知维 → key 本身） */
    fun label(key: String): String = byKey[key]?.label ?: key

    /**
     * 清洗持久化的筛选状态：丢弃 schema 里已不存在的维 / 选项，丢弃空选区。纯函数。
     */
    fun sanitize(state: Map<String, Set<String>>): Map<String, Set<String>> {
        // A linked map keeps the output in schema dimension order rather than the saved state's
        // order, so a state of {b, a} with dimensions sorted a, b comes back with a first.
        val out = linkedMapOf<String, Set<String>>()
        for (dim in dimensions) {
            val saved = state[dim.key] ?: continue
            if (saved.isEmpty()) continue
            val known = dim.options.mapTo(hashSetOf()) { it.value }
            // For example, saved {"x", "gone"} with options x and y becomes {"x"}; if no saved
            // value is known, the whole dimension is dropped on the next line.
            val filtered = saved.filterTo(linkedSetOf()) { it in known }
            if (filtered.isNotEmpty()) out[dim.key] = filtered
        }
        return out
    }

    /**
     * 校验一组筛选 tags，返回 null=合法，否则给出脏原因。
     *
     * 三类违规：
     * - 未知维：dim 不在 schema 内。
     * - 单选溢出：dim.cardinality==single 却有 >1 个值。
     * - 词表外值：dim.strict_options=true 且值不在 options。
     */
    fun tagsViolation(tags: Map<String, Set<String>>): String? {
        for ((dim, values) in tags) {
            // Only the first violation is reported, in the tags map's iteration order.
            val d = byKey[dim] ?: return "未知筛选维度：$dim"
            // Cardinality is compared literally with "single", so any other string such as "multi"
            // allows any number of values; an empty value set passes every check.
            if (d.cardinality == "single" && values.size > 1) {
                return "维度「${d.label}」($dim) 只允许一个值，实际 ${values.size} 个：${values.joinToString(",")}"
            }
            if (d.strictOptions) {
                val known = d.options.mapTo(hashSetOf()) { it.value }
                val unknown = values.filterNot { it in known }
                if (unknown.isNotEmpty()) {
                    return "维度「${d.label}」($dim) 含未知值：${unknown.joinToString(",")}"
                }
            }
        }
        return null
    }

    companion object {
        const val ASSET_NAME = "filter_schema.json"

        /** 解析失败返回 null（由调用方决定兜底），永不抛 */
        fun parse(raw: String): FilterSchema? =
            runCatching { fromJson(JSONObject(raw)) }.getOrNull()

        /**
         * Missing fields take defaults: label falls back to the key or value, cardinality to
         * "single", strict_options to true, order to 0 and version to 0.
         */
        fun fromJson(json: JSONObject): FilterSchema {
            val dims = json.optJSONArray("dimensions") ?: JSONArray()
            val list = (0 until dims.length()).mapNotNull { i ->
                val d = dims.optJSONObject(i) ?: return@mapNotNull null
                val key = d.optString("key").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val opts = d.optJSONArray("options") ?: JSONArray()
                val options = (0 until opts.length()).mapNotNull { j ->
                    val e = opts.optJSONObject(j) ?: return@mapNotNull null
                    val v = e.optString("value").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    FilterOption(v, e.optString("label", v))
                }
                // 没有可用选项的维度不收录
                if (options.isEmpty()) return@mapNotNull null
                FilterDimension(
                    key = key,
                    label = d.optString("label", key),
                    cardinality = d.optString("cardinality", "single"),
                    strictOptions = d.optBoolean("strict_options", true),
                    order = d.optInt("order", 0),
                    options = options,
                )
            }
            // The IllegalArgumentException thrown here is caught by parse, just as the
            // JSONException from malformed text is.
            require(list.isNotEmpty()) { "filter_schema 没有可用维度" }
            return FilterSchema(
                version = json.optInt("version", 0),
                dimensions = list.sortedWith(compareBy({ it.order }, { it.key })),
            )
        }
    }
}
