/*
 * Checks that settings take effect at once and after a restart. Appearance choices are checked on
 * the drawn screen, and speech rate, pitch and voice on the text-to-speech object. Background
 * music is checked on its MediaPlayer, and the about page on how it handles links. Private state
 * is read by reflection: BgmPlayer's static player and the speech object's parameter bundle.
 * Engine changes are simulated through the secure settings entry for the default synthesizer,
 * followed by a re-check or by pausing and resuming the activity.
 */
package com.galmeto.app

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val engine get() = PlaybackEngine.state.value
    /**
     * The field is static, hence get(null); null means no music is loaded.
     */
    private val player get() = BgmPlayer::class.java.getDeclaredField("player").apply { isAccessible = true }.get(null) as MediaPlayer?
    private val AppDriver.ttsParams get() = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(tts) as Bundle

    @Test fun appearanceChoicesShowAtOnceAndAfterARestart() = AppDriver.run {
        start()
        val line = shownPoem().let { com.galmeto.app.data.splitSentences(it.text) }
        click("设置")
        click("朱墨")
        click("衬线")
        click("粗体")
        click("2")
        click("跟随朗读行")
        click("返回")
        fun checkShown() {
            // Samples one pixel near the left edge to confirm the chosen theme's background.
            assertEquals(Color(0xFFFBF8F3).toArgb(), bitmap().getPixel(2, 300))
            assertEquals(FontFamily.Serif, styleOf(line[1]).fontFamily)
            assertEquals(FontWeight.Bold, styleOf(line[1]).fontWeight)
        }
        checkShown()
        // The spoken line takes the custom colour.
        val speech = speech { it.endsWith(":0") }
        click("播放")
        waitUntil("the first line is spoken") { speech.held }
        assertEquals(Color(0xFF2F6B4F), styleOf(line[0]).color)
        // The click above switched off following the spoken line, and the stored value reflects
        // that.
        assertEquals(false, prefs.getBoolean("follow", true))

        restart()
        checkShown()
        assertEquals("custom", prefs.getString("lyric_color_mode", ""))
    }

    @Test fun voiceSettingsReachTheEngineAndAreRestored() = AppDriver.run {
        start()
        val first = com.galmeto.app.data.splitSentences(shownPoem().text).first()
        click("设置")
        slide(0, 1.5f)
        slide(1, 1.2f)
        // Slider values of 1.5 and 1.2 reach the engine as 150 and 120.
        assertEquals(150, ttsParams.getInt("rate"))
        assertEquals(120, ttsParams.getInt("pitch"))
        click(AppDriver.VOICE)
        // The voice clicked by name is the one the engine then reports.
        assertEquals(AppDriver.VOICE, shadowOf(tts).currentVoice.name)
        click("试听")
        assertEquals(first, shadowOf(tts).lastSpokenText)
        click("与其他应用混音")
        assertEquals(false, prefs.getBoolean("mix_others", true))
        // Another default engine: the re-check binds it and shows its name.
        val before = tts
        // Changes the system default engine, so the re-check must bind a new TextToSpeech object.
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, "com.example.tts")
        click("重新检测")
        assertNotSame(before, tts)
        // Fires the init callback by hand so the label can update.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil("the new engine's label") { has("语音引擎：com.example.tts") }
        // Back in the app from the system settings, the main screen checks the engine again.
        click("返回")
        val checked = tts
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, "com.other.tts")
        // Pausing and resuming the activity is enough for the main screen to bind the new default.
        controller.pause().resume()
        idle()
        assertNotSame(checked, tts)

        restart()
        assertEquals(1.5f, engine.rate)
        // Pitch is compared as a float, with a tolerance.
        assertEquals(1.2f, engine.pitch, 0.001f)
        assertEquals(150, ttsParams.getInt("rate"))
        assertEquals(AppDriver.VOICE, shadowOf(tts).currentVoice.name)
    }

    @Test fun backgroundMusicPlaysTheChosenTrackOrFileAtItsVolume() = AppDriver.run {
        // Gives every media source a 1000 ms duration so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        start()
        click("设置")
        click("松间风静")
        waitUntil("the track plays") { player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
        // The track loops, and its volume then follows the slider, reading 0.5 on the left
        // channel.
        assertTrue(player!!.isLooping)
        slide(2, 0.5f)
        assertEquals(0.5f, shadowOf(player).leftVolume)
        assertTrue(has("背景音乐：松间风静"))

        restart()
        waitUntil("the kept track plays") { player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
        assertEquals(0.5f, shadowOf(player).leftVolume)
        // Out of sight with nothing being read, the music stops.
        controller.pause().stop()
        idle()
        assertNull(player)
        controller.start().resume()
        waitUntil("the music is back") { player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }

        click("设置")
        click("本地音乐")
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The local-music button opens the document picker for audio files only.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        assertEquals(listOf("audio/*"), pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val song = Uri.parse("content://com.example.media/audio/song.mp3")
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(song))
        waitUntil("the file plays") { player?.let { shadowOf(it).state } == ShadowMediaPlayer.State.STARTED }
        // The picked Uri is stored as a Local choice, with its last path segment as the name.
        assertEquals(BgmPlayer.Choice.Local(song.toString(), "song.mp3"), BgmPlayer.choice)
        assertTrue(has("背景音乐：本地音乐"))
        click("关闭")
        // Closing the music drops the player.
        assertNull(player)
    }

    @Test fun aboutShowsTheBundledPageAndSendsOutsideLinksToTheBrowser() = AppDriver.run {
        start()
        click("设置")
        click("关于")
        // Walks the view tree one level at a time, stopping when a level has no children, and
        // expects exactly one WebView.
        val web = generateSequence(listOf(activity.window.decorView)) { views ->
            views.flatMap { v -> (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<android.webkit.WebView>().single()
        assertEquals("file:///android_asset/about.html", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient as AssetHtmlWebViewClient
        val page = ctx.assets.open("about.html").bufferedReader().readText()
        // Takes the first http or https link in the bundled page.
        val link = Regex("href=\"(https?://[^\"]+)\"").find(page)!!.groupValues[1]
        fun request(url: String) = object : android.webkit.WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // An outside link is handled by starting an ACTION_VIEW intent with that URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request(link)))
        val opened = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(link, opened.dataString)
        // The bundled page itself is not overridden, so it stays loaded in the WebView.
        assertEquals(false, client.shouldOverrideUrlLoading(web, request("file:///android_asset/about.html")))
        assertEquals("file:///android_asset/about.html", shadowOf(web).lastLoadedUrl)
    }
}
