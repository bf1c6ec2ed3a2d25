/*
 * Loads poem data from three bundled JSON assets into maps that are read without locks once
 * loaded. There are two independent load paths, one for TTS and one for pinyin, and each is
 * guarded by its own mutex and volatile flag. The TTS path parses two files at once on the IO
 * dispatcher. The pinyin path also adds its non-blank TTS titles into pinyinTitles. Callers must
 * await the matching ensure method before reading a map, or they see an empty map.
 */
package com.galmeto.app

import android.content.Context
import android.util.Log
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In-memory store for the poem data bundled as APK assets:
 *
 * - [pinyin]       title, author, pinyin lines and TTS title/author per id.
 * - [tts]          body TTS lines per id, one string per spoken segment.
 * - [pinyinTitles] TTS title per id, from pinyin_titles.json merged with the
 *                  non-blank `tts_t` values of [pinyin].
 *
 * The maps are filled lazily by [ensureTtsLoaded]/[ensurePinyinLoaded]; after
 * those return, reads are plain volatile field reads without a lock.
 *
 * ## Asset files
 *
 * - pinyin.json          {id: {"t":title,"a":author,"l":["...",...],"tts_t":ttsTitle,"tts_a":ttsAuthor}}
 * - tts_lines.json       {id: ["full sentence 1", "full sentence 2", ...]}
 * - pinyin_titles.json   {id: ttsTitle}
 */
object AssetStore {

    /**
     * Each flag is set to true only after its map has been assigned, so a caller that reads true
     * through the volatile field also sees the filled map.
     */
    @Volatile private var ttsLoaded = false
    @Volatile private var pinyinLoaded = false

    // Serialize concurrent callers so each set of files is parsed only once;
    // the loaded flags are re-checked under the lock.
    private val ttsMutex = Mutex()
    private val pinyinMutex = Mutex()

    // Empty until the corresponding load succeeds.
    @Volatile var tts: Map<Int, List<String>> = emptyMap()
        private set
    @Volatile var pinyin: Map<Int, PinyinData> = emptyMap()
        private set
    @Volatile var pinyinTitles: Map<Int, String> = emptyMap()
        private set

    /**
     * This reports only the TTS path; the pinyin path has no public readiness flag.
     */
    val ttsReady: Boolean get() = ttsLoaded

    /** Parses tts_lines.json and pinyin_titles.json in parallel. */
    suspend fun ensureTtsLoaded(context: Context) {
        // The fast path avoids taking the lock on every call once loading has succeeded.
        if (ttsLoaded) return
        ttsMutex.withLock {
            // A caller that waited on the lock while another caller finished loading returns here
            // without parsing the files again.
            if (ttsLoaded) return
            // coroutineScope waits for both async children. Each child wraps its parse in
            // runCatching, so an exception in one file becomes null instead of cancelling the
            // other parse.
            val (ttsMap, titles) = coroutineScope {
                val ttsDeferred = async(Dispatchers.IO) {
                    runCatching { loadTtsLines(context) }.getOrNull()
                }
                val titlesDeferred = async(Dispatchers.IO) {
                    runCatching { loadPinyinTitles(context) }.getOrNull()
                }
                ttsDeferred.await() to titlesDeferred.await()
            }
            // Only a thrown exception produces null here. A missing asset yields emptyMap, which
            // is stored and marks the load as done, so it is not retried.
            if (ttsMap == null) {
                // Leave ttsLoaded false so a later call tries again.
                Log.w("AssetStore", "load tts_lines failed; keep retryable")
            } else {
                tts = ttsMap
                // The file's titles are merged over the current pinyinTitles, which may already
                // hold titles merged in by ensurePinyinLoaded; if the titles parse fails, it is kept.
                if (titles != null) {
                    pinyinTitles = pinyinTitles + titles
                }
                ttsLoaded = true
            }
        }
    }

    /** Parses pinyin.json. */
    suspend fun ensurePinyinLoaded(context: Context) {
        if (pinyinLoaded) return
        pinyinMutex.withLock {
            if (pinyinLoaded) return
            val loaded = withContext(Dispatchers.IO) {
                runCatching { loadPinyin(context) }.getOrNull()
            }
            if (loaded != null) {
                pinyin = loaded
                // Merge the non-blank TTS titles into the title map;
                // entries already present keep their value.
                val pinTitles = loaded.mapValues { (_, v) -> v.ttsTitle }
                    .filterValues { title -> title.isNotBlank() }
                // With Map plus, the right operand wins on a duplicate key. For example, if
                // pinTitles maps 7 to "A" and pinyinTitles already maps 7 to "B", the result keeps
                // "B".
                pinyinTitles = pinTitles + pinyinTitles
                pinyinLoaded = true
            } else {
                Log.w("AssetStore", "load pinyin failed; keep retryable")
            }
        }
    }

    /**
     * Loads only the small {id: ttsTitle} title map. Returns `emptyMap()`
     * when pinyin_titles.json is missing; blank titles are skipped.
     */
    internal fun loadPinyinTitles(context: Context): Map<Int, String> {
        val text = try {
            context.assets.open("pinyin_titles.json").bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            // A missing asset counts as no data rather than an error.
            return emptyMap()
        }
        val root = JSONObject(text)
        val map = mutableMapOf<Int, String>()
        // Keys that are not integer strings, such as "abc", are skipped.
        root.keys().forEach { key ->
            val id = key.toIntOrNull() ?: return@forEach
            val title = runCatching { root.optString(key, "") }.getOrDefault("")
            // Blank titles are left out, so lookups for those ids return null rather than an empty
            // string.
            if (title.isNotBlank()) map[id] = title
        }
        return map
    }

    internal fun loadTtsLines(context: Context): Map<Int, List<String>> {
        val text = try {
            context.assets.open("tts_lines.json").bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            // A missing asset counts as no data rather than an error.
            return emptyMap()
        }
        val root = JSONObject(text)
        val map = mutableMapOf<Int, List<String>>()
        root.keys().forEach { key ->
            val id = key.toIntOrNull() ?: return@forEach
            // An entry whose value is not an array is skipped. If getString fails on any element,
            // the whole list becomes empty and the id is dropped.
            val arr = runCatching { root.getJSONArray(key) }.getOrNull() ?: return@forEach
            val lines = runCatching {
                List(arr.length()) { i -> arr.getString(i) }
            }.getOrDefault(emptyList())
            // Ids are kept only when they have at least one spoken segment, so a non-null list is
            // never empty.
            if (lines.isNotEmpty()) map[id] = lines
        }
        return map
    }

    internal fun loadPinyin(context: Context): Map<Int, PinyinData> {
        val text = try {
            context.assets.open("pinyin.json").bufferedReader().use { it.readText() }
        } catch (e: FileNotFoundException) {
            // A missing asset counts as no data rather than an error.
            return emptyMap()
        }
        val root = JSONObject(text)
        val map = mutableMapOf<Int, PinyinData>()
        root.keys().forEach { key ->
            val id = key.toIntOrNull() ?: return@forEach
            val obj = runCatching { root.getJSONObject(key) }.getOrNull() ?: return@forEach
            // An object without an "l" array is skipped, even if it has a title and author.
            val arr = runCatching { obj.getJSONArray("l") }.getOrNull() ?: return@forEach
            val lines = runCatching {
                List(arr.length()) { i -> arr.getString(i) }
            }.getOrDefault(emptyList())
            // Poems with no lines are left out completely, so every stored PinyinData has at least
            // one line.
            if (lines.isEmpty()) return@forEach

            val title = runCatching { obj.optString("t", "") }.getOrDefault("")
            val author = runCatching { obj.optString("a", "") }.getOrDefault("")
            // Missing TTS fields default to "".
            val ttsTitle = runCatching { obj.optString("tts_t", "") }.getOrDefault("")
            val ttsAuthor = runCatching { obj.optString("tts_a", "") }.getOrDefault("")
            // A later duplicate of the same numeric id, for example "07" and "7", overwrites the
            // earlier entry.
            map[id] = PinyinData(title, author, lines, ttsTitle, ttsAuthor)
        }
        return map
    }
}
