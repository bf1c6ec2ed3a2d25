/*
 * Follows one listening session through the text-to-speech shadow. The intro and each line are
 * spoken in order, the queue moves to the next poem, and a restart resumes at the saved line. The
 * transport buttons are then checked against the engine's state. The predicate given to speech
 * stops the speaking at a chosen utterance, so the state can be inspected while it holds still.
 */
package com.galmeto.app

import com.galmeto.app.data.spokenLines
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ListenTest {
    private val engine get() = PlaybackEngine.state.value

    @Test fun playSpeaksEachLineThenTheQueueGoesOnAndARestartResumesAtTheLine() = AppDriver.run {
        start()
        val first = shownPoem()
        // The device speaks everything until the next poem has started its second line.
        val speech = speech { id -> engine.currentPoemId != first.id && id.endsWith(":1") }
        click("播放")
        waitUntil("the queue opens the next poem") { speech.held }

        val spoken = shadowOf(tts).spokenTextList
        assertTrue(spoken.first().contains(first.title))
        // The first spoken text is the intro with the title, and the lines follow exactly as
        // spokenLines gives them.
        assertEquals(first.spokenLines(), spoken.subList(1, 1 + first.spokenLines().size))
        // The highlight follows each line's start: none for the intro, then every line in turn.
        val lines = speech.starts.filter { it.first == first.id }.map { it.second }
        assertEquals(listOf(-1) + first.spokenLines().indices, lines)
        val second = db { byId(engine.currentPoemId!!) }!!
        assertTrue(has(second.title))
        // Held at the second line of the next poem, the engine's line is 1, and that poem heads
        // the history preference.
        assertEquals(1, engine.currentLine)
        assertTrue(prefs.getString("history", "")!!.startsWith("${second.id}:"))

        click("暂停")
        assertTrue(engine.paused)
        restart()
        assertEquals(second.id, engine.currentPoemId)
        assertEquals(1, engine.currentLine)
        assertTrue(has(second.title))
        speech()
        click("播放")
        assertEquals(second.spokenLines()[1], shadowOf(tts).spokenTextList.first())

        click("下一首")
        waitUntil("the next poem of the queue plays") { engine.currentPoemId != second.id && engine.playing }
        val third = engine.currentPoemId
        click("上一首")
        waitUntil("the previous poem plays again") { engine.currentPoemId == second.id }
        assertNotEquals(third, second.id)
        click("单首循环")
        assertTrue(engine.loop)
        click("定时关闭")
        // The first press of the sleep timer sets 15 minutes.
        assertEquals(15, engine.sleepMinutes)
        click("结束")
        assertNull(engine.currentPoemId)
        assertFalse(engine.playing)

        // A poem the engine holds without playing it starts at the first press.
        val shown = shownPoem()
        // Loads the shown poem without autoplay, so a single play press must start it.
        PlaybackEngine.load(shown.title, shown.author, shown.spokenLines(), autoPlay = false, poemId = shown.id)
        idle()
        click("播放")
        assertTrue(engine.playing)
    }
}
