/*
 * Pulls incremental poem data from a sync backend with plain HTTP GET requests and merges it into
 * Room through PoemDao. Per-stream version cursors and sync bookkeeping are kept in the "lfp"
 * SharedPreferences. Each pull reads its stream's cursor, fetches the changes since then through
 * getJson, upserts and deletes rows, and only then moves the cursor forward. Bundled seed assets
 * give a starting point: applySeedBaseline sets the cursors from seed_meta.json, and
 * importSeedAssets fills blank pronunciation and TTS fields without going online. Network and
 * database work runs on Dispatchers.IO.
 */
package com.galmeto.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.galmeto.app.BuildConfig
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 轻量同步客户端：只拉"上次同步以来的增量"，本地 Room 按 id 升级/新增。
 * 走 HttpURLConnection（无额外依赖）。
 */
object SyncClient {
    /**
     * Applied separately as the connect timeout and the read timeout of every request.
     */
    private const val TIMEOUT_MS = 15_000
    /**
     * Cursor keys, one per stream, chosen by keyOf from the stream name.
     */
    private const val KEY_POEMS = "sync_version_poems"
    private const val KEY_TEXT = "sync_version_text"
    private const val KEY_PRON = "sync_version_pron"
    /**
     * Highest server version seen so far; applySeedBaseline and markSynced only ever raise it,
     * through maxOf.
     */
    private const val KEY_KNOWN_VERSION = "sync_known_version"
    private const val KEY_LAST_SYNC = "sync_last_at"
    private const val KEY_SEED_VERSION = "seed_version"
    private const val KEY_SEED_ASSETS_IMPORTED = "seed_assets_imported"

    // 为空时 getJson 直接报"未配置"错误。
    val BASE_URL: String = BuildConfig.SYNC_BASE_URL.trimEnd('/')

    /** 拉诗主体。 */
    suspend fun pullPoems(context: Context, dao: PoemDao): SyncResult = pull(context, dao, "poems")

    /** 拉正文 + tts_text。 */
    suspend fun pullText(context: Context, dao: PoemDao): SyncResult = pull(context, dao, "text")

    /** 拉拼音 + tts 行。 */
    suspend fun pullPron(context: Context, dao: PoemDao): SyncResult = pull(context, dao, "pron")

    /** 拉主题筛选字典；没有字典或保存失败时回退 FilterSchemaStore.load。 */
    suspend fun pullTaxonomy(context: Context): SyncTaxonomy = withContext(Dispatchers.IO) {
        // A filter_schema object is saved as raw JSON through FilterSchemaStore; when the response
        // has none, the stored schema is loaded instead. A missing version becomes 0.
        val json = getJson("/api/delta/taxonomy")
        val rawSchema = json.optJSONObject("filter_schema")?.toString()
        val filterSchema = rawSchema
            ?.let { FilterSchemaStore.saveRaw(context, it) }
            ?: FilterSchemaStore.load(context)
        SyncTaxonomy(
            version = json.optLong("version", 0),
            schema = filterSchema,
        )
    }

    /**
     * Any failure opening or parsing seed_meta.json yields null instead of an exception; missing
     * fields default to 0 or an empty string.
     */
    fun seedMeta(context: Context): SeedMeta? = runCatching {
        val raw = context.assets.open("seed_meta.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        val obj = JSONObject(raw)
        SeedMeta(
            version = obj.optLong("version", 0),
            poems = obj.optInt("poems", 0),
            exportedAt = obj.optString("exported_at", ""),
        )
    }.getOrNull()

    fun seedVersion(context: Context): Long = prefs(context).getLong(KEY_SEED_VERSION, 0L)

    /** 用内置种子版本初始化三条 stream 游标，避免首次从 version=0 全量拉取。 */
    fun applySeedBaseline(context: Context, seed: SeedMeta) {
        // A seed without a positive version leaves every cursor untouched, so the next pull starts
        // from whatever cursor is already stored.
        if (seed.version <= 0L) return
        val p = prefs(context)
        p.edit {
            putLong(KEY_POEMS, seed.version)
            putLong(KEY_TEXT, seed.version)
            putLong(KEY_PRON, seed.version)
            // Example: a stored known version of 200 and a seed of 150 keep known at 200, while
            // the three stream cursors are still set to 150.
            putLong(KEY_KNOWN_VERSION, maxOf(p.getLong(KEY_KNOWN_VERSION, 0L), seed.version))
            putLong(KEY_SEED_VERSION, seed.version)
        }
    }

    fun seedAssetsImported(context: Context): Boolean = prefs(context).getBoolean(KEY_SEED_ASSETS_IMPORTED, false)

    /**
     * 把 assets 里的拼音/TTS 种子补进 Room 里的诗。
     *
     * 只填补为空的 ttsText / pinyinJson 字段。这里不触发网络。
     */
    suspend fun importSeedAssets(context: Context, dao: PoemDao) {
        withContext(Dispatchers.IO) {
            // Without a readable pinyin.json the method returns early and leaves the imported flag
            // unset, so it can run again later. tts_lines.json is optional.
            val pinyin = runCatching { JSONObject(readAsset(context, "pinyin.json")) }.getOrNull() ?: return@withContext
            val tts = runCatching { JSONObject(readAsset(context, "tts_lines.json")) }.getOrNull() ?: JSONObject()
            val poems = dao.all()
            if (poems.isEmpty()) return@withContext
            val updates = poems.mapNotNull { poem ->
                val id = poem.id.toString()
                val p = pinyin.optJSONObject(id)
                val nextPinyin = if (p != null) {
                    JSONObject()
                        .put("t", p.optString("t", ""))
                        .put("a", p.optString("a", ""))
                        .put("l", p.optJSONArray("l") ?: JSONArray())
                        .apply {
                            // tts_t and tts_a are copied only when non-blank, so otherwise the
                            // built JSON leaves them out.
                            p.optString("tts_t", "").takeIf { it.isNotBlank() }?.let { put("tts_t", it) }
                            p.optString("tts_a", "").takeIf { it.isNotBlank() }?.let { put("tts_a", it) }
                        }
                        .toString()
                } else {
                    poem.pinyinJson
                }
                val lines = tts.optJSONArray(id)
                // TTS lines are joined with no separator, e.g. ["a,","b."] gives "a,b."; when
                // there is no entry for this id, the poem's text is used instead.
                val lineTts = lines?.let {
                    buildString {
                        for (i in 0 until it.length()) append(it.optString(i, ""))
                    }
                } ?: poem.text
                // Existing non-blank values always win; the seed only fills blanks.
                val nextTtsText = poem.ttsText.ifBlank { lineTts }
                val nextPinyinJson = poem.pinyinJson.ifBlank { nextPinyin }
                // Unchanged poems map to null and are dropped, so only modified rows are written
                // back.
                if (nextTtsText == poem.ttsText && nextPinyinJson == poem.pinyinJson) {
                    null
                } else {
                    poem.copy(ttsText = nextTtsText, pinyinJson = nextPinyinJson)
                }
            }
            if (updates.isNotEmpty()) dao.insertAll(updates)
            // The flag is set even when no poem needed an update.
            prefs(context).edit {
                putBoolean(KEY_SEED_ASSETS_IMPORTED, true)
            }
        }
    }

    private fun readAsset(context: Context, name: String): String =
        context.assets.open(name).bufferedReader(Charsets.UTF_8).use { it.readText() }

    /** 轻量探测：只取后台当前 version。 */
    suspend fun fetchMeta(context: Context, since: Long): SyncMeta = withContext(Dispatchers.IO) {
        // A response without a version yields 0.
        val json = getJson("/api/delta/meta?since=$since")
        SyncMeta(version = json.optLong("version", 0))
    }

    fun knownVersion(context: Context): Long =
        prefs(context).getLong(KEY_KNOWN_VERSION, 0L)

    fun lastSyncAt(context: Context): Long =
        prefs(context).getLong(KEY_LAST_SYNC, 0L)

    /** 记录最近一次成功同步时间和已知服务端版本。 */
    fun markSynced(context: Context, serverVersion: Long) {
        val p = prefs(context)
        // commit = false writes asynchronously; a serverVersion of 0 or less updates only the
        // timestamp.
        p.edit(commit = false) {
            putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            if (serverVersion > 0L) {
                val oldKnown = p.getLong(KEY_KNOWN_VERSION, 0L)
                putLong(KEY_KNOWN_VERSION, maxOf(oldKnown, serverVersion))
            }
        }
    }

    private suspend fun pull(context: Context, dao: PoemDao, stream: String): SyncResult = withContext(Dispatchers.IO) {
        val p = prefs(context)
        val key = keyOf(stream)
        // When the stream has never stored a cursor, since is 0.
        val since = p.getLong(key, 0L)
        val json = getJson("/api/delta/$stream?since=$since")

        val items = json.optJSONArray("items") ?: JSONArray()
        val toUpsert = ArrayList<PoemEntity>(items.length())
        for (i in 0 until items.length()) {
            val o = items.optJSONObject(i) ?: continue
            // Items without an id are skipped. A non-integer id makes getInt throw, which aborts
            // the pull before the cursor moves.
            if (!o.has("id")) continue
            toUpsert.add(o.toPoemEntity())
        }
        if (toUpsert.isNotEmpty()) dao.insertAll(toUpsert)

        val deletedArr = json.optJSONArray("deleted")
        val deletedIds = ArrayList<Int>()
        if (deletedArr != null) {
            for (i in 0 until deletedArr.length()) {
                // Non-numeric entries become -1 and, like zero or negative ids, fail the > 0 check
                // and are ignored.
                val id = deletedArr.optInt(i, -1)
                if (id > 0) deletedIds.add(id)
            }
        }
        if (deletedIds.isNotEmpty()) dao.deleteByIds(deletedIds)

        // 游标只在全部成功后前移：异常时不写游标，下次仍按旧 since 重试，不会丢增量。
        val newVersion = json.optLong("version", 0)
        // Example: since 120 and a response version of 135 store 135, while a missing version (0)
        // or an older one keeps 120. The returned result still reports the response's version
        // either way.
        if (newVersion > since) {
            p.edit(commit = false) { putLong(key, newVersion) }
        }

        SyncResult(version = newVersion, upserted = toUpsert.size, deleted = deletedIds.size)
    }

    /**
     * Any other stream name gets a derived key with the same prefix.
     */
    private fun keyOf(stream: String): String = when (stream) {
        "poems" -> KEY_POEMS
        "text" -> KEY_TEXT
        "pron" -> KEY_PRON
        else -> "sync_version_$stream"
    }

    private fun getJson(path: String): JSONObject {
        if (BASE_URL.isBlank()) {
            throw IOException("未配置同步服务器地址，请使用生产后台地址重新构建")
        }
        val conn = (URL(BASE_URL + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // A non-2xx status is thrown before the body is read, so error bodies are never
            // parsed.
            if (code !in 200..299) throw IOException("服务器返回 HTTP $code")
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            return JSONObject(text)
        } catch (e: ConnectException) {
            throw IOException("无法连接后台服务（$BASE_URL），请确认后台已启动", e)
        } catch (e: SocketTimeoutException) {
            throw IOException("连接后台超时，请稍后重试", e)
        } finally {
            // Runs on every path, including the early throws.
            conn.disconnect()
        }
    }

    /**
     * Missing fields default to empty strings, theme 0 and weight 3. pinyin and tags are kept only
     * when they are JSON objects, and are stored in their string form.
     */
    private fun JSONObject.toPoemEntity(): PoemEntity = PoemEntity(
        id = getInt("id"),
        title = optString("title", ""),
        author = optString("author", ""),
        dynasty = optString("dynasty", ""),
        theme = optInt("theme", 0),
        weight = optInt("weight", 3),
        text = optString("text", ""),
        ttsText = optString("tts_text", ""),
        pinyinJson = optJSONObject("pinyin")?.toString() ?: "",
        tagsJson = optJSONObject("tags")?.toString() ?: "",
    )

    /**
     * Every key in this object lives in this one private "lfp" preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("lfp", Context.MODE_PRIVATE)
}
