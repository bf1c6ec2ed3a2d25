/*
 * Checks favourites and play history end to end through the UI: marking poems, opening them from
 * the lists, unmarking them, and keeping the lists across a restart. The history test also checks
 * the order of the rows and their format. It then checks that an entry opens for listening or for
 * reading, depending on the current mode.
 */
package com.galmeto.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FavoritesHistoryTest {
    /**
     * A getter, so each read sees the engine's latest state rather than a value taken once.
     */
    private val engine get() = PlaybackEngine.state.value

    /** Picks until another poem than [than] shows; a poem that is playing goes on to the shown one. */
    private fun AppDriver.another(than: Int) {
        // After 20 picks it returns silently, and the caller goes on with whatever poem is shown.
        repeat(20) {
            click("换一首")
            waitUntil("a poem") { has("加入收藏") || has("已收藏") }
            if (shownPoem().id != than) return
        }
    }

    @Test fun favouritesAreListedOpenedRemovedAndKept() = AppDriver.run {
        start()
        speech()
        val a = shownPoem()
        click("加入收藏")
        assertTrue(has("已收藏"))
        another(a.id)
        val b = shownPoem()
        click("加入收藏")
        click("收藏")
        waitUntil("both favourites") { has(a.title) && has(b.title) }
        click(a.title)
        // Opening a favourite from the list plays it, and its button shows that it is marked.
        waitUntil("the favourite plays") { engine.currentPoemId == a.id }
        assertTrue(has("已收藏"))
        // Pressing the marked button removes the favourite, so the list opened next holds only b,
        // and it still does after the restart.
        click("已收藏")
        click("收藏")
        waitUntil("one favourite left") { has(b.title) && !has(a.title) }

        restart()
        click("收藏")
        waitUntil("the kept favourite") { has(b.title) }
        assertFalse(has(a.title))
    }

    @Test fun playedPoemsAreListedNewestFirstAndOpenToListenOrRead() = AppDriver.run {
        start()
        speech()
        val a = shownPoem()
        click("播放")
        waitUntil("the first poem plays") { engine.currentPoemId == a.id && engine.playing }
        another(a.id)
        waitUntil("another poem plays") { engine.playing && engine.currentPoemId != a.id }
        val b = db { byId(engine.currentPoemId!!) }!!

        click("历史")
        waitUntil("both entries") { has(a.title) && has(b.title) }
        val rows = nodes().filter { n -> n.texts().any { it == a.title || it == b.title } }.map { it.texts() }
        // The newest play comes first, so b, played second, leads.
        assertEquals(listOf(b.title, a.title), rows.map { it.first() })
        // The second text of each row ends with " · " and a date and time to the minute.
        rows.forEach { assertTrue(it[1].matches(Regex(".* · \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"))) }

        // Listening: the detail view plays the entry and steps through the history, even when the
        // step comes before the queue has reported the entry it opened.
        press(a.title)
        stepUntil("the older entry plays") { engine.currentPoemId == a.id }
        assertTrue(has("上一首"))
        // In the history detail, the previous button moves to the newer entry, b.
        click("上一首")
        waitUntil("the newer entry plays") { engine.currentPoemId == b.id }
        assertTrue(has(b.title))
        click("返回")
        // Reading: a row opens the poem to read.
        click("返回")
        click("读")
        click("历史")
        waitUntil("the entries") { has(a.title) }
        click(a.title)
        assertEquals(a, shownPoem())
        assertTrue(has("复制"))
    }
}
