package com.galmeto.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.galmeto.app.data.AppDatabase
import com.galmeto.app.data.PoemDao
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** What ui-test does: infinite animations (a Popup's position polling) must not keep the looper busy. */
object NoInfiniteAnimations : InfiniteAnimationPolicy {
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no infinite animations in tests")
}

/**
 * Starts the app from MainActivity as a person would, does the device's part of text-to-speech
 * through Robolectric's shadow (Chinese available, one offline Chinese voice), and reads and drives
 * the Compose screen through its semantics.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
class AppDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val ctx get() = RuntimeEnvironment.getApplication()
    val prefs get() = ctx.getSharedPreferences("lfp", 0)
    val dao: PoemDao get() = AppDatabase.get(ctx).poemDao()
    val tts: TextToSpeech get() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /** Starts the app as a new process would: the singletons hold nothing from an earlier run. */
    fun start(): AppDriver {
        resetProcess()
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        ShadowTextToSpeech.addVoice(Voice(VOICE, Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        waitUntil("a poem is shown") { PlaybackEngine.state.value.ready && (has("加入收藏") || has("已收藏")) }
        return this
    }

    /** Closes the app and starts it again from its saved state. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        roots.clear()
        return start()
    }

    /** Empties the app's singletons without writing to the preferences (no context is left to write with). */
    private fun resetProcess() {
        fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
        (field(AppDatabase::class.java, "INSTANCE").get(null) as AppDatabase?)?.close()
        field(AppDatabase::class.java, "INSTANCE").set(null, null)
        for (name in listOf("appContext", "audioManager", "tts")) field(PlaybackEngine::class.java, name).set(null, null)
        PlaybackEngine.stop()
        @Suppress("UNCHECKED_CAST")
        (PlaybackEngine.state as MutableStateFlow<PlaybackEngine.State>).value = PlaybackEngine.State()
        PlaybackEngine.onRequestNext = null
        PlaybackEngine.onRequestPrev = null
        field(PlaybackQueue::class.java, "appContext").set(null, null)
        field(PlaybackQueue::class.java, "persistedIds").set(null, null)
        PlaybackQueue.clear()
        BgmPlayer.stop()
        field(BgmPlayer::class.java, "appContext").set(null, null)
        field(BgmPlayer::class.java, "appForeground").setBoolean(null, false)
        field(BgmPlayer::class.java, "readingSession").setBoolean(null, false)
    }

    /**
     * The device's speech: the shadow's utterance callbacks go on to the app, each start recorded
     * with the line the app then highlights, until [hold] says the device is still speaking; from
     * then on nothing more reaches the app.
     */
    inner class Speech(private val hold: (String) -> Boolean) : UtteranceProgressListener() {
        private val app = shadowOf(tts).utteranceProgressListener
        var held = false
        val starts = mutableListOf<Pair<Int?, Int>>()
        override fun onStart(id: String) {
            if (held) return
            app.onStart(id)
            starts += PlaybackEngine.state.value.currentPoemId to PlaybackEngine.state.value.currentLine
            held = hold(id)
        }
        override fun onDone(id: String) { if (!held) app.onDone(id) }
        @Deprecated("Deprecated in Java") override fun onError(id: String) {}
    }

    fun speech(hold: (String) -> Boolean = { true }) = Speech(hold).also { tts.setOnUtteranceProgressListener(it) }

    /** The poem whose title the main screen shows. */
    fun shownPoem() = db { all() }.single { has(it.title) }

    /**
     * Lets the main looper run, then measures and lays out each Compose root as ui-test does: here
     * no frame is drawn, and Compose lays out a changed tree on draw.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the app run until [condition] holds; background work (Room, the network) gets 30 s of real time. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (System.nanoTime() < deadline) {
            idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out waiting until $what; screen: ${text()}")
    }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** The texts and descriptions of a node (merged with its children). */
    fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /** All the texts on screen, in order. */
    fun text(): String = nodes().flatMap { it.texts() }.joinToString(" | ")

    fun has(text: String) = nodes().any { text in it.texts() }

    /** Whether [text] stands on screen as a text, not only as a description. */
    fun shows(text: String) = nodes().any { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** The nodes that show [text], in screen order. */
    fun find(text: String) = nodes().filter { text in it.texts() }

    /** Clicks the clickable node that shows [text]. */
    fun click(text: String) {
        press(text)
        idle()
    }

    /** Clicks the clickable node that shows [text] and lets nothing else run yet. */
    fun press(text: String) {
        val node = nodes().lastOrNull {
            text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null && SemanticsProperties.Disabled !in it.config
        }
            ?: fail("nothing to click named '$text' on screen: ${text()}") as Nothing
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Runs the main looper one task at a time until [condition] holds, then lays out: what is done
     * next comes before any task still queued, as a tap can.
     */
    fun stepUntil(what: String, condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            if (System.nanoTime() > deadline) fail("timed out stepping until $what; screen: ${text()}")
            if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(1) else looper.runOneTask()
        }
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /** Moves the [index]th slider on screen to [value]. */
    fun slide(index: Int, value: Float) {
        nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }[index]
            .config[SemanticsActions.SetProgress].action!!.invoke(value)
        idle()
    }

    fun type(value: String) {
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    fun <T> db(block: suspend PoemDao.() -> T): T = runBlocking { dao.block() }

    /** What the activity shows, drawn into a bitmap. */
    fun bitmap(): Bitmap {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        idle()
        return bitmap
    }

    /** Saves what the activity shows as a PNG. */
    fun screenshot(path: String) {
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The style that the text [line] is laid out with. */
    fun styleOf(line: String): TextStyle {
        val layouts = mutableListOf<TextLayoutResult>()
        waitUntil("'$line' is laid out") {
            find(line).firstOrNull()?.config?.getOrNull(SemanticsActions.GetTextLayoutResult)?.action?.invoke(layouts)
            layouts.isNotEmpty()
        }
        return layouts.first().layoutInput.style
    }

    companion object {
        const val VOICE = "zh-cn-x-local"

        /** Runs [block] as ui-test does, with Compose's infinite animations cut short. */
        fun <T> run(block: AppDriver.() -> T): T =
            WindowRecomposerPolicy.withFactory({ it.createLifecycleAwareWindowRecomposer(NoInfiniteAnimations) }) {
                try { AppDriver().block() } finally { ViewRootForTest.onViewCreatedCallback = null }
            }
    }
}
