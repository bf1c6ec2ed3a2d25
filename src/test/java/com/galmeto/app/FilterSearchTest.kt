/*
 * Exercises the filter sheet and search from the UI. It covers chip counts, the single-choice
 * season dimension, favourites-only mode and keeping the selection across a restart. It also
 * covers search by title, author or text, which opens the poem in the current mode.
 */
package com.galmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilterSearchTest {
    /**
     * The five titles the landscape chip should leave; every pick made while it is on is checked
     * against them.
     */
    private val landscape = setOf("登鹳雀楼", "江雪", "题西林壁", "敕勒歌", "饮湖上初晴后雨")

    @Test fun aChipNarrowsTheCountAndThePicksAndTheSelectionSurvivesARestart() = AppDriver.run {
        start()
        click("筛选")
        assertTrue(has("符合 12 首"))
        click("山水")
        assertTrue(has("符合 5 首"))
        // Season is a single choice: a second season replaces the first.
        click("春")
        assertTrue(has("符合 1 首"))
        click("秋")
        assertTrue(has("符合 0 首"))
        // Clicking the chosen season again clears it and restores the landscape-only count.
        click("秋")
        assertTrue(has("符合 5 首"))
        click("返回")
        // Several picks in each mode make it less likely that a pick lands inside the set by
        // chance.
        repeat(4) {
            click("换一首")
            waitUntil("a landscape poem") { shownPoem().title in landscape }
        }
        click("读")
        repeat(3) {
            click("换一首")
            waitUntil("a landscape poem to read") { shownPoem().title in landscape }
        }
        click("听")
        val fav = shownPoem()
        click("加入收藏")
        click("筛选")
        // Favourites-only overrides the chips: only the one favourite counts, and the next pick
        // must be that poem.
        click("只看收藏")
        assertTrue(has("符合 1 首"))
        click("返回")
        click("换一首")
        assertEquals(fav, shownPoem())

        restart()
        click("筛选")
        // Both the favourites-only switch and the landscape chip were kept, since switching
        // favourites off gives 5 again.
        assertTrue(has("符合 1 首"))
        click("只看收藏")
        assertTrue(has("符合 5 首"))
    }

    @Test fun searchFindsTitleAuthorOrTextAndOpensThePoem() = AppDriver.run {
        start()
        click("搜索")
        type("静夜")
        waitUntil("the title match") { has("静夜思") }
        type("无此诗句")
        waitUntil("no match") { has("没有找到相关诗词") }
        type("李白")
        waitUntil("the poet's poem") { has("静夜思") }
        speech()
        click("静夜思")
        // Opening a result from listen mode plays it, and poem id 1 is the one whose title
        // matched.
        waitUntil("the poem plays") { PlaybackEngine.state.value.currentPoemId == 1 }
        assertTrue(has("加入收藏"))
        assertTrue(has("静夜思"))

        click("读")
        click("搜索")
        type("春眠")
        waitUntil("the match") { has("春晓") }
        click("春晓")
        assertEquals("春晓", shownPoem().title)
    }
}
