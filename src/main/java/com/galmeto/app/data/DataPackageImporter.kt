/*
 * Imports a poem data package chosen by the user as a zip, in two phases. `prepare` copies the zip
 * into a temporary cache folder, unpacks it and checks the manifest, the filter schema, the
 * database checksum and every poem's tags, then loads all poems into memory. `commit` writes that
 * result: it replaces the poem table, stores the raw filter schema and updates the version values
 * in SharedPreferences. `import` runs both phases in order, and any failed check throws before
 * `commit` is reached.
 */
package com.galmeto.app.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 数据包导入：解析数据包 zip，
 * 校验 manifest（format / schema_version / sha256）→ 读 poems.db 逐条校验 tags 与
 * filter_schema.json → 全量替换 Room 的 poem 表 + 写 filter_schema.raw + 升基线水位。
 */
object DataPackageImporter {

    /** 预读到内存的导入候选（校验已通过）。 */
    data class Prepared(
        val items: List<PoemEntity>,
        val version: Long,
        val generatedAt: Long,
        val schema: FilterSchema,
        val schemaRaw: String
    )

    /**
     * Values returned to the caller after commit: how many poems were written and the manifest's
     * version and generated_at.
     */
    data class Result(val count: Int, val version: Long, val generatedAt: Long)

    /** 读取 + 校验数据包后提交导入。 */
    suspend fun import(context: Context, dao: PoemDao, uri: Uri): Result {
        val prepared = prepare(context, uri)
        return commit(context, dao, prepared)
    }

    /** 读取 + 校验数据包，返回待导入内容；任何不合规都抛异常。 */
    suspend fun prepare(context: Context, uri: Uri): Prepared = withContext(Dispatchers.IO) {
        // The timestamp gives each import its own work folder. The `finally` block deletes it, so
        // `Prepared` must carry everything later steps need as in-memory data.
        val work = File(context.cacheDir, "data-import-${System.currentTimeMillis()}").apply { mkdirs() }
        try {
            val zip = File(work, "package.zip")
            // A null stream from the resolver ends up in `error`, which throws
            // IllegalStateException.
            context.contentResolver.openInputStream(uri)?.use { input ->
                zip.outputStream().use { output -> input.copyTo(output) }
            } ?: error("无法读取所选文件")
            unzip(zip, work)

            // `findFile` searches the whole unpacked tree, so these files may sit inside a
            // subfolder of the zip.
            val manifestFile = findFile(work, "manifest.json") ?: error("数据包缺少 manifest.json")
            val dbFile = findFile(work, "poems.db") ?: error("数据包缺少 poems.db")
            val manifest = JSONObject(manifestFile.readText(Charsets.UTF_8))
            // A manifest without `format` counts as format 1 and passes. A missing
            // `schema_version` defaults to 1 and is rejected.
            require(manifest.optInt("format", 1) == 1) { "不支持的数据包格式" }
            // 数据包的 schema_version 必须为 4。
            val packageSchema = manifest.optInt("schema_version", 1)
            require(packageSchema == 4) {
                "数据包数据库版本不匹配（需要 4，实际 $packageSchema）"
            }

            val schemaFile = findFile(work, "filter_schema.json") ?: error("数据包缺少 filter_schema.json")
            val schemaRaw = schemaFile.readText(Charsets.UTF_8)
            val schema = FilterSchema.parse(schemaRaw) ?: error("数据包 filter_schema.json 无法解析")
            val manifestSchemaVersion = manifest.optInt("filter_schema_version", 0)
            // A `filter_schema_version` of 0 or missing skips this check. Otherwise it must equal
            // the version parsed from the schema file.
            require(manifestSchemaVersion <= 0 || schema.version == manifestSchemaVersion) {
                "数据包筛选结构版本不一致：${schema.version} / $manifestSchemaVersion"
            }

            // The checksum covers only poems.db. A blank or missing value skips the check, and the
            // hex comparison ignores case.
            val sha = manifest.optString("sha256", "")
            if (sha.isNotBlank()) {
                require(sha256(dbFile).equals(sha, ignoreCase = true)) { "数据包校验失败，文件可能已损坏" }
            }

            // The side tables are optional. A missing or unparsable file becomes null and is
            // ignored.
            val pinyin = readJsonObject(findFile(work, "pinyin.json"))
            val ttsLines = readJsonObject(findFile(work, "tts_lines.json"))
            val items = readPoems(dbFile, pinyin, ttsLines)
            require(items.isNotEmpty()) { "数据包里没有诗词" }

            // 逐条按 filter_schema 校验 tags。
            for (item in items) {
                // `require(false)` always throws IllegalArgumentException, so the first poem whose
                // tags break the schema stops the whole import.
                schema.tagsViolation(PoemTags.parse(item.tagsJson))?.let {
                    require(false) { "数据包 #${item.id} 的 tags 不合规：$it" }
                }
            }
            val expectedPoems = manifest.optInt("poems", 0)
            // A count of 0 or less in the manifest skips this check.
            require(expectedPoems <= 0 || items.size == expectedPoems) {
                "数据包诗词数量不一致：${items.size} / $expectedPoems"
            }

            Prepared(
                items,
                manifest.optLong("version", 0),
                manifest.optLong("generated_at", 0),
                schema,
                schemaRaw
            )
        } finally {
            work.deleteRecursively()
        }
    }

    /**
     * 提交导入：替换 Room + 写 schemaRaw + 升基线水位。
     * 只升 poems/text/pron 三个独立水位与基线（version 基数）。
     */
    suspend fun commit(context: Context, dao: PoemDao, prepared: Prepared): Result =
        withContext(Dispatchers.IO) {
            // The table is replaced first. If it throws, the schema file and the preferences are
            // left unchanged.
            dao.replaceAll(prepared.items)
            FilterSchemaStore.saveRaw(context, prepared.schemaRaw)
            val prefs = context.getSharedPreferences("lfp", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putLong("seed_generated_at", prepared.generatedAt)
                // With version 0 or less, only seed_generated_at is written and every other stored
                // version stays as it was.
                if (prepared.version > 0) {
                    putLong("seed_version", prepared.version)
                    putLong("sync_version_poems", prepared.version)
                    putLong("sync_version_text", prepared.version)
                    putLong("sync_version_pron", prepared.version)
                    // The known version never goes down. A stored 120 and a package version of 100
                    // leave it at 120.
                    putLong(
                        "sync_known_version",
                        maxOf(prefs.getLong("sync_known_version", 0L), prepared.version)
                    )
                }
            }.apply()
            Result(prepared.items.size, prepared.version, prepared.generatedAt)
        }

    /** zip 路径穿越防护：归档内条目必须落在解压目录内。 */
    private fun unzip(zipFile: File, targetDir: File) {
        val canonicalTarget = targetDir.canonicalFile
        ZipInputStream(zipFile.inputStream().buffered()).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                val out = File(canonicalTarget, entry.name).canonicalFile
                // Canonical paths resolve `..` segments, so an entry such as `../x` ends up
                // outside the target folder and fails the prefix check.
                require(out.path.startsWith(canonicalTarget.path + File.separator)) { "数据包包含非法路径" }
                if (entry.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // `copyTo` reads from the ZipInputStream only until the end of the current
                    // entry.
                    out.outputStream().use { zis.copyTo(it) }
                }
                zis.closeEntry()
            }
        }
    }

    private fun findFile(root: File, name: String): File? =
        root.walkTopDown().firstOrNull { it.isFile && it.name == name }

    /**
     * Any read or JSON error is swallowed, so a broken side table behaves as if it were absent.
     */
    private fun readJsonObject(file: File?): JSONObject? =
        file?.runCatching { JSONObject(readText(Charsets.UTF_8)) }?.getOrNull()

    /**
     * 从数据包 poems.db + 附表读出待导入的 PoemEntity 列表。
     * 可选列（tts_text / pinyin_json）按列名探测，不存在时取空串。
     */
    private fun readPoems(dbFile: File, pinyin: JSONObject?, ttsLines: JSONObject?): List<PoemEntity> {
        val db = SQLiteDatabase.openDatabase(dbFile.path, null, SQLiteDatabase.OPEN_READONLY)
        return db.use {
            // The column set lets one query work with databases that lack the optional columns.
            val columns = db.rawQuery("PRAGMA table_info(poem)", null).use { c ->
                val nameIdx = c.getColumnIndex("name")
                buildSet { while (c.moveToNext()) add(c.getString(nameIdx)) }
            }
            // Only `id` and `tags_json` are checked here. Any other listed column that is missing
            // makes the SELECT below throw.
            require("id" in columns) { "poems.db 不是 Room 诗词库" }
            require("tags_json" in columns) { "poems.db 缺少 tags_json（需要 schema 4 的数据包）" }

            val select = buildList {
                add("id"); add("title"); add("author"); add("dynasty")
                add("theme"); add("weight"); add("text")
                if ("tts_text" in columns) add("tts_text")
                if ("pinyin_json" in columns) add("pinyin_json")
                add("tags_json")
            }.joinToString(",")
            val items = mutableListOf<PoemEntity>()
            db.rawQuery("SELECT $select FROM poem ORDER BY id", null).use { c ->
                while (c.moveToNext()) {
                    val id = c.getInt(c.getColumnIndexOrThrow("id"))
                    val text = c.getString(c.getColumnIndexOrThrow("text")) ?: ""
                    // Optional columns that are absent or NULL both become the empty string.
                    val ttsText = if ("tts_text" in columns)
                        c.getString(c.getColumnIndexOrThrow("tts_text")) ?: "" else ""
                    var pinyinJson = if ("pinyin_json" in columns)
                        c.getString(c.getColumnIndexOrThrow("pinyin_json")) ?: "" else ""
                    // 附表 tts_lines.json / pinyin.json 中有该诗时，优先于库内的 tts_text / pinyin_json
                    val tts = ttsLines?.optJSONArray(id.toString())
                        ?.let { arr -> buildString { for (i in 0 until arr.length()) append(arr.optString(i, "")) } }
                        ?: ttsText.ifBlank { text }
                    // When pinyin.json has an entry for this id, the database's pinyin_json is
                    // replaced with a rebuilt object. It keeps only `t`, `a` and `l` (defaulting
                    // to empty values), plus `tts_t`/`tts_a` when they are non-blank.
                    pinyin?.optJSONObject(id.toString())?.let { pz ->
                        pinyinJson = JSONObject()
                            .put("t", pz.optString("t", ""))
                            .put("a", pz.optString("a", ""))
                            .put("l", pz.optJSONArray("l") ?: JSONArray())
                            .apply {
                                if (pz.optString("tts_t").isNotBlank()) put("tts_t", pz.optString("tts_t"))
                                if (pz.optString("tts_a").isNotBlank()) put("tts_a", pz.optString("tts_a"))
                            }.toString()
                    }
                    // The tts value comes from the side-table array joined with no separator, so
                    // ["ab","cd"] becomes "abcd". Without it, tts_text is used, and the poem text
                    // when that is blank.
                    items.add(
                        PoemEntity(
                            id = id,
                            title = c.getString(c.getColumnIndexOrThrow("title")) ?: "",
                            author = c.getString(c.getColumnIndexOrThrow("author")) ?: "",
                            dynasty = c.getString(c.getColumnIndexOrThrow("dynasty")) ?: "",
                            theme = c.getInt(c.getColumnIndexOrThrow("theme")),
                            weight = c.getInt(c.getColumnIndexOrThrow("weight")),
                            text = text,
                            ttsText = tts,
                            pinyinJson = pinyinJson,
                            tagsJson = c.getString(c.getColumnIndexOrThrow("tags_json")) ?: ""
                        )
                    )
                }
            }
            items
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(buffer)
                // `read` returns -1 at end of stream, which ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff turns each signed byte into 0–255, so -1 formats as "ff" and every
        // byte gives exactly two lowercase hex digits.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
