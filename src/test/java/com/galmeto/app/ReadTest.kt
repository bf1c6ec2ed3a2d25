/*
 * Walks through read mode. It keeps its own poem apart from listen mode, and it shows a
 * weight-sorted list that can be stepped through. It also covers pinyin display and its setting,
 * and copying. Linked mode, the last step, shares the listening shuffle bag through preferences.
 */
package com.galmeto.app

import android.content.ClipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadTest {
    @Test fun readShowsPinyinListsByWeightStepsTheListCopiesAndLinksToListen() = AppDriver.run {
        start()
        val listened = shownPoem()
        click("读")
        waitUntil("a poem to read") { shows("复制") }
        val read = shownPoem()
        // Each mode keeps its own poem.
        click("听")
        assertTrue(has(listened.title))
        click("读")
        assertTrue(has(read.title))

        click("列表")
        waitUntil("the list of matching poems") { has("共 12 首") }
        val poems = db { all() }.associateBy { it.title }
        // Keeps only the texts that are poem titles, in screen order, so that order can be
        // compared with a sort by weight.
        val listed = nodes().flatMap { it.texts() }.filter { it in poems }
        assertEquals(listed.sortedBy { poems.getValue(it).weight }, listed)
        // The first two titles are compared as a set, leaving their order between each other open.
        assertEquals(setOf("七步诗", "敕勒歌"), listed.take(2).toSet())
        click("敕勒歌")
        assertTrue(has("chì lè chuān， yīn shān xià。"))
        val at = listed.indexOf("敕勒歌")
        // Next and previous step within the list just shown, so next lands on the title after this
        // one.
        click("下一首")
        assertTrue(has(listed[at + 1]))
        click("上一首")
        assertTrue(has("敕勒歌"))

        click("复制")
        val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // The copy holds the title, then dynasty · author, then the text, each on its own line.
        assertTrue(clip.startsWith("敕勒歌\n南北朝 · 北朝民歌\n敕勒川，阴山下。"))

        click("设置")
        click("显示拼音")
        click("返回")
        assertTrue(has("敕勒川，阴山下。"))
        assertFalse(has("chì lè chuān， yīn shān xià。"))

        // Linked mode: reading steps the bag that listening shares.
        click("与朗读同步")
        click("换一首")
        // A bag_index of 0 shows that reading took the bag's first id, which is stored first in
        // bag_ids.
        waitUntil("the bag's first poem") { prefs.getInt("bag_index", -1) == 0 }
        val linked = shownPoem()
        assertEquals(prefs.getString("bag_ids", "")!!.split(",").first(), linked.id.toString())
        click("听")
        assertTrue(has(linked.title))
    }
}
