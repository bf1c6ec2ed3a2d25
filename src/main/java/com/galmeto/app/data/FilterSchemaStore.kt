/*
 * Chooses which filter schema to use by parsing both the JSON stored in SharedPreferences and the
 * copy bundled as an asset, then keeping the higher version. saveRaw stores new JSON only if it
 * parses, and later load calls weigh it against the asset again.
 */
package com.galmeto.app.data

import android.content.Context
import android.util.Log
import androidx.core.content.edit

/**
 * filter_schema 的版本仲裁：SharedPreferences 里保存的版本对比 APK 自带 assets 版本，
 * 取 version 较大者。
 */
object FilterSchemaStore {
    private const val PREFS = "lfp"
    private const val KEY_JSON = "filter_schema_json"

    fun load(context: Context): FilterSchema {
        val downloaded = prefs(context).getString(KEY_JSON, null)?.let { FilterSchema.parse(it) }
        // A missing or unreadable asset yields null instead of throwing.
        val bundled = runCatching {
            context.assets.open(FilterSchema.ASSET_NAME).bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }
        }.getOrNull()?.let { FilterSchema.parse(it) }

        val candidates = listOfNotNull(downloaded, bundled)
        // maxByOrNull keeps the first of equal maxima, and the stored copy is listed first, so it
        // wins a version tie; with neither usable, an empty version-0 schema makes every lookup
        // miss.
        return candidates.maxByOrNull { it.version } ?: run {
            Log.w("FilterSchema", "no usable filter_schema, filtering disabled")
            FilterSchema(0, emptyList())
        }
    }

    /** 持久化新 schema；非法 JSON 不落盘，返回 null */
    fun saveRaw(context: Context, raw: String): FilterSchema? {
        val parsed = FilterSchema.parse(raw) ?: return null
        // The raw text is stored as given, and edit without commit applies the write
        // asynchronously.
        prefs(context).edit { putString(KEY_JSON, raw) }
        return parsed
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
