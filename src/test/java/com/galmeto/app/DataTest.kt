/*
 * Drives the data screen through syncing with a local server process and through importing zip
 * data packages. After each step it checks the database, the preferences and the text on screen.
 * The sync test starts the server itself and stops it midway to see the failure message, so the
 * process is kept in a field that the teardown also clears. Packages are built on the fly from the
 * bundled assets, and their manifest checksum can be overridden to force a refusal.
 */
package com.galmeto.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galmeto.app.data.DataPackageImporter
import com.galmeto.app.data.FilterSchemaStore
import com.galmeto.app.data.PoemEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DataTest {
    private var server: Process? = null

    /** The sync stand-in (stubs/) on the address that the build points the app at. */
    private fun startServer() {
        // The server listens on the port of the base URL the build gives the app, so the app
        // reaches it unchanged.
        val port = Uri.parse(BuildConfig.SYNC_BASE_URL).port
        // Reuses the java executable that runs the tests, which can launch a single source file
        // directly.
        val java = ProcessHandle.current().info().command().get()
        server = ProcessBuilder(java, "stubs/SyncServer.java", port.toString(), "stubs/sync-data.txt").inheritIO().start()
        // Polls the port up to 300 times at 100 ms, about 30 seconds, since the process needs time
        // to compile and bind; the first connection that succeeds means it is ready.
        repeat(300) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("the sync stand-in did not start")
    }

    @After fun stopServer() {
        // Destroys the process and then waits for it, so its port is free before the next test;
        // after the test's own stop, this runs again on the ended process.
        server?.destroy()
        server?.waitFor()
    }

    @Test fun syncPullsChangesOnceAndShowsAFailure() = AppDriver.run {
        startServer()
        start()
        click("数据")
        waitUntil("the local count") { has("本地诗词 12 首 · 共 12 首") }
        click("同步")
        waitUntil("the sync's changes") { has("更新 2 首，删除 1 首") }
        // After one sync, poem 13 exists, poem 10 has new text and poem 12 is gone, so the count
        // stays 12 (12 - 1 + 1), and the filter schema has moved to version 2.
        assertEquals("出塞", db { byId(13) }!!.title)
        assertTrue(db { byId(10) }!!.text.contains("本自同根生"))
        assertNull(db { byId(12) })
        assertEquals(2, FilterSchemaStore.load(ctx).version)
        waitUntil("the new count") { has("本地诗词 12 首 · 共 12 首") && text().contains("数据版本 103") }
        click("同步")
        waitUntil("nothing new") { has("已是最新") }

        // With the server gone, a sync must show the connection failure and leave all 12 poems in
        // place.
        stopServer()
        click("同步")
        waitUntil("the failure") { text().contains("无法连接后台服务") }
        assertEquals(12, db { count() })

        // The new schema's option and the new poem are there to filter and search.
        click("返回")
        click("筛选")
        click("边塞")
        assertTrue(has("符合 1 首"))
        click("返回")
        click("搜索")
        type("出塞")
        waitUntil("the synced poem") { has("唐 · 王昌龄") }
    }

    private fun AppDriver.dataPackage(name: String, sha: String? = null): Uri {
        val db = ctx.assets.open("poems.db").readBytes()
        // Hex-encodes each of the 32 digest bytes as two lower-case digits, 64 characters in all,
        // which is what the manifest's sha256 field carries unless sha overrides it.
        val digest = MessageDigest.getInstance("SHA-256").digest(db).joinToString("") { "%02x".format(it) }
        val manifest = """{"format":1,"schema_version":4,"version":200,"poems":12,"filter_schema_version":1,"sha256":"${sha ?: digest}"}"""
        val file = File(ctx.cacheDir, name)
        ZipOutputStream(file.outputStream()).use { zip ->
            for ((entry, bytes) in listOf("manifest.json" to manifest.toByteArray(), "poems.db" to db, "filter_schema.json" to ctx.assets.open("filter_schema.json").readBytes())) {
                zip.putNextEntry(ZipEntry(entry)); zip.write(bytes); zip.closeEntry()
            }
        }
        return Uri.fromFile(file)
    }

    /**
     * Follows the picker path: the import button must ask for zip files only, and the picked Uri
     * comes back as an OK result before the confirm button is pressed.
     */
    private fun AppDriver.importPicked(uri: Uri) {
        click("导入数据包")
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(listOf("application/zip"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        click("导入")
    }

    @Test fun importReplacesThePoemsAndRefusesABadChecksum() = AppDriver.run {
        start()
        val extra = PoemEntity(99, "额外", "某人", "唐", 0, 3, "一句。")
        db { insertAll(listOf(extra)) }
        click("数据")
        importPicked(dataPackage("good.zip"))
        waitUntil("the import's count") { has("已导入 12 首") }
        // The import replaces the table rather than merging, so the extra poem 99 is dropped and
        // the stored data version becomes the manifest's 200.
        assertNull(db { byId(99) })
        assertEquals(12, db { count() })
        assertEquals(200L, prefs.getLong("sync_version_poems", 0))

        db { insertAll(listOf(extra)) }
        // The sha argument replaces the computed digest in the manifest, and the expected refusal
        // must leave the table exactly as before, extra poem included.
        importPicked(dataPackage("bad.zip", sha = "00".repeat(32)))
        waitUntil("the refusal") { has("数据包校验失败，文件可能已损坏") }
        assertEquals(extra, db { byId(99) })
    }

    @Test fun aPackageEntryOutsideItsFolderIsRefused() = AppDriver.run {
        start()
        val file = File(ctx.cacheDir, "evil.zip")
        // A single entry whose name climbs out of the extraction folder with ../ is enough.
        ZipOutputStream(file.outputStream()).use { it.putNextEntry(ZipEntry("../evil.txt")); it.write(1); it.closeEntry() }
        // Calls the importer directly and blocks on it, so the thrown message can be checked; the
        // count shows that nothing was imported.
        val error = runCatching { runBlocking { DataPackageImporter.import(ctx, dao, Uri.fromFile(file)) } }.exceptionOrNull()
        assertEquals("数据包包含非法路径", error?.message)
        assertEquals(12, db { count() })
    }
}
