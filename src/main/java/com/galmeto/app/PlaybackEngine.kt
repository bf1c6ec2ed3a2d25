package com.galmeto.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Wraps Android's built-in Text-to-Speech into a simple "play a poem, line by line"
 * engine. Lines are queued back-to-back; UtteranceProgressListener tags each utterance
 * with its line index so we can update the UI and drive looping / auto-advance at the
 * end of a poem.
 */
object PlaybackEngine {

    data class State(
        val title: String = "",
        val ttsTitle: String = "",
        val ttsAuthor: String = "",
        val author: String = "",
        val lines: List<String> = emptyList(),
        val currentLine: Int = -1,
        val playing: Boolean = false,
        val paused: Boolean = false,
        val loop: Boolean = false,
        val ready: Boolean = false,
        val rate: Float = 0.8f,
        /** Voice pitch multiplier from the engine. */
        val pitch: Float = 1.0f,
        /** Human-readable name of the TTS engine in use (may be empty). */
        val engineLabel: String = "",
        /** Names of offline voices that pass the language filter. Empty = none usable. */
        val voices: List<String> = emptyList(),
        /** Selected voice name. Blank = engine default. */
        val voiceName: String = "",
        /** Minutes the sleep timer was set to. 0 = no timer running. */
        val sleepMinutes: Int = 0,
        val error: String? = null,
        /** Id of the currently-loaded poem (null = nothing loaded). */
        val currentPoemId: Int? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** When true, the poem audio mixes with other apps' audio instead of taking exclusive focus. */
    @Volatile private var mixWithOtherApps: Boolean = true

    /** Switch between mixed and exclusive audio focus; re-acquires focus if currently speaking. */
    fun setMixWithOtherApps(enabled: Boolean) {
        if (mixWithOtherApps == enabled) return
        if (hasAudioFocus) {
            audioManager?.abandonAudioFocusRequest(ensureFocusRequest())
            hasAudioFocus = false
        }
        mixWithOtherApps = enabled
        focusRequest = null
        focusRequestMix = null
        cancelResume()
        if (_state.value.playing && !_state.value.paused) acquireFocus()
    }

    /** Called to skip to the next poem; defaults to advancing the playback queue. */
    var onRequestNext: (() -> Unit)? = null

    /** Called to jump to the previous poem; defaults to stepping back in the playback queue. */
    var onRequestPrev: (() -> Unit)? = null

    private fun installRequestHandlers() {
        if (onRequestNext == null) {
            onRequestNext = {
                engineScope.launch {
                    if (PlaybackQueue.next() == MoveResult.EMPTY) stop()
                }
            }
        }
        if (onRequestPrev == null) {
            onRequestPrev = {
                engineScope.launch { PlaybackQueue.prev() }
            }
        }
    }

    private var tts: TextToSpeech? = null
    private var appContext: Context? = null
    private var audioManager: AudioManager? = null
    private var hasAudioFocus = false
    private var focusRequest: AudioFocusRequest? = null
    private var focusRequestMix: Boolean? = null
    private var resumeOnFocusGain = false
    /** A play() was requested before the engine was ready — start this once bound. */
    private var pendingStart = false
    /** True while a TextToSpeech bind is in flight (guards double-binding). */
    private var initializing = false
    /** Generation counter; bumped per init attempt so stale callbacks/timeouts are ignored. */
    private var initGeneration = 0
    private var boundEnginePackage: String? = null
    private var sleepJob: Job? = null
    private val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Bumped on every [speakFrom] and [preview]; UtteranceProgressListener ignores any
     * utterance not belonging to the current token.
     */
    private val sessionToken = AtomicInteger(0)

    fun init(context: Context) {
        if (appContext == null) appContext = context.applicationContext
        if (audioManager == null) audioManager = context.applicationContext.getSystemService(AudioManager::class.java)
        installRequestHandlers()
        if (tts != null) return   // already bound
        initializing = true
        val generation = ++initGeneration
        tts = TextToSpeech(context.applicationContext) { status ->
            if (generation != initGeneration) return@TextToSpeech  // superseded by a newer init
            initializing = false
            if (status == TextToSpeech.SUCCESS) {
                boundEnginePackage = defaultEnginePackage()
                val label = detectEngineLabel()
                val langResult = try { tts?.isLanguageAvailable(Locale.SIMPLIFIED_CHINESE) ?: TextToSpeech.LANG_NOT_SUPPORTED } catch (e: Throwable) { TextToSpeech.LANG_NOT_SUPPORTED }
                if (langResult < 0) {
                    val msg = if (langResult == TextToSpeech.LANG_MISSING_DATA)
                        "未安装中文语音包。请到系统设置 → 语音合成中下载中文语音后重试。"
                    else
                        "当前语音引擎不支持中文。请到系统设置中更换或安装中文 TTS 引擎。"
                    _state.value = _state.value.copy(ready = false, engineLabel = label, error = msg)
                    return@TextToSpeech
                }
                // Zh verified — bind.
                tts?.language = Locale.SIMPLIFIED_CHINESE
                tts?.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(utteranceId: String?) {
                        cancelResume()
                        interruptCount = 0
                        // Intro starting: keep "current" at -1.
                        tokenOf(utteranceId, INTRO_PREFIX)?.let { t ->
                            // This runs on the engine's thread: update re-reads the state if the main thread changed it.
                            _state.update { if (t == sessionToken.get()) it.copy(currentLine = -1, error = null) else it }
                            return
                        }
                        val (token, line) = parseLineUtterance(utteranceId) ?: return
                        if (token != sessionToken.get()) return   // stale utterance from an interrupted/seeked/preview speak
                        _state.update { if (token == sessionToken.get()) it.copy(currentLine = line, error = null) else it }
                        persistResumeLine(line)   // keep "resume here" current in prefs
                    }
                    override fun onDone(utteranceId: String?) {
                        cancelResume()
                        interruptCount = 0
                        // Preview finished.
                        tokenOf(utteranceId, PREVIEW_PREFIX)?.let { t ->
                            if (t != sessionToken.get()) return   // stale preview from a superseded attempt
                            // Release focus if no poem is playing.
                            if (!_state.value.playing) abandonFocus()
                            return
                        }
                        // Title / author just finished, move to line 0.
                        tokenOf(utteranceId, INTRO_PREFIX)?.let { t ->
                            if (t != sessionToken.get()) return   // stale intro from an interrupted/seeked speak
                            val s = _state.value
                            if (s.lines.isEmpty() || !s.playing || s.paused) return
                            _state.update { if (t == sessionToken.get()) it.copy(currentLine = 0) else it }
                            return
                        }
                        val (token, line) = parseLineUtterance(utteranceId) ?: return
                        if (token != sessionToken.get()) return   // stale end-of-superseded-poem that would loop/advance
                        val s = _state.value
                        if (line != s.lines.lastIndex) return
                        if (!s.playing || s.paused) return
                        if (s.currentPoemId == null) return           // only act while a poem is actually loaded
                        val session = sessionToken.get()
                        // Run the end-of-poem action on the main thread, outside the TTS callback.
                        Handler(Looper.getMainLooper()).post {
                            if (session != sessionToken.get() || !_state.value.playing || _state.value.paused) return@post
                            if (s.loop) {
                                if (_state.value.loop) speakFrom(0, includeIntro = true)
                            } else {
                                val next = onRequestNext
                                if (next != null) { next() } else { stop() }
                            }
                        }
                    }
                    @Deprecated("Deprecated in Java")
                    override fun onError(utteranceId: String?) {
                        if (!isCurrentUtterance(utteranceId)) return
                        // In mix mode an utterance error may be transient: retry the current line
                        // after a backoff instead of stopping.
                        if (mixWithOtherApps && _state.value.playing && !_state.value.paused) {
                            scheduleResumeAfterInterruption(fromError = true)
                            return
                        }
                        abandonFocus()
                        _state.update { it.copy(playing = false, paused = true, error = "") }
                    }
                    override fun onStop(utteranceId: String?, interrupted: Boolean) {
                        // Interrupted in mix mode: retry after a backoff.
                        if (!interrupted || !isCurrentUtterance(utteranceId)) return
                        if (mixWithOtherApps && _state.value.playing && !_state.value.paused) {
                            scheduleResumeAfterInterruption()
                        }
                    }
                })
                // Collect offline voices that pass the language filter; none means not ready.
                val mandarinOffline = try {
                    tts?.voices?.filter { v ->
                        val lang = v.locale.language
                        lang == Locale.SIMPLIFIED_CHINESE.language && !v.isNetworkConnectionRequired
                    }?.map { it.name }?.distinct() ?: emptyList()
                } catch (e: Throwable) { emptyList() }

                if (mandarinOffline.isEmpty()) {
                    _state.value = _state.value.copy(
                        ready = false,
                        error = "未检测到可用中文语音包，请在系统设置 → 语音合成中安装本地中文语音。"
                    )
                    return@TextToSpeech
                }

                // Keep the user's selected voice unless it is no longer among the detected voices.
                val prefVoice = _state.value.voiceName
                val voiceStale = prefVoice.isNotBlank() && prefVoice !in mandarinOffline
                _state.value = _state.value.copy(voices = mandarinOffline, voiceName = if (voiceStale) "" else _state.value.voiceName)
                _state.value = _state.value.copy(ready = true, engineLabel = label, error = null)
                applyVoice()   // restore the saved voice
                applyRate()
                applyPitch()
                if (pendingStart) {
                    pendingStart = false
                    if (_state.value.playing && !_state.value.paused) speakFrom(_state.value.currentLine.coerceAtLeast(0), _state.value.currentLine < 0)
                }
            } else {
                _state.value = _state.value.copy(ready = false, engineLabel = "", error = "")   // init failed; refreshIfNeeded rebinds
            }
        }
        // Watchdog: if neither ready nor an explicit error after 4s,
        // surface a visible message so the UI never spins forever.
        Handler(Looper.getMainLooper()).postDelayed({
            if (generation != initGeneration) return@postDelayed
            if (!_state.value.ready && _state.value.error == null) {
                initializing = false
                _state.value = _state.value.copy(
                    ready = false,
                    engineLabel = "",
                    error = "未检测到可用的语音引擎，请安装或启用系统 TTS 引擎。"
                )
            }
        }, 4000)
    }

    /**
     * Load a poem and, if [autoPlay], start speaking it.
     * [ttsTitle] / [ttsAuthor] are curated pronunciation overrides used ONLY when
     * reading the intro. Empty = fall back to [title] / [author].
     */
    fun load(title: String, author: String, lines: List<String>, autoPlay: Boolean = true, poemId: Int? = null, ttsTitle: String = "", ttsAuthor: String = "") {
        cancelResume()
        interruptCount = 0
        sessionToken.incrementAndGet()   // invalidate in-flight utterances from the PREVIOUS poem
        val prevPoemId = _state.value.currentPoemId
        _state.value = _state.value.copy(
            title = title, ttsTitle = ttsTitle, ttsAuthor = ttsAuthor, author = author,
            lines = lines, currentLine = -1, playing = autoPlay, paused = false,
            // A different poem turns loop OFF.
            error = null, loop = if (poemId != null && poemId != prevPoemId) false else _state.value.loop, currentPoemId = poemId
        )
        persistResumeLine(-1)
        if (autoPlay) {
            if (tts != null && _state.value.ready) speakFrom(0, includeIntro = true)
            else pendingStart = true
        } else {
            pendingStart = false
            tts?.stop()
            abandonFocus()   // staged only: no focus until play
        }
    }

    /**
     * Silently stage a poem at [startLine] WITHOUT starting speech. Abandons audio focus and
     * holds state paused so the UI shows the right line.
     */
    fun restore(title: String, author: String, lines: List<String>, poemId: Int?, ttsTitle: String = "", startLine: Int = -1, ttsAuthor: String = "") {
        cancelResume()
        interruptCount = 0
        sessionToken.incrementAndGet()   // drop any in-flight utterances
        tts?.stop()
        abandonFocus()
        pendingStart = false
        resumeOnFocusGain = false
        _state.value = _state.value.copy(
            title = title, ttsTitle = ttsTitle, ttsAuthor = ttsAuthor, author = author, lines = lines,
            currentLine = startLine.coerceIn(-1, lines.lastIndex),
            playing = false, paused = true, error = null, currentPoemId = poemId,
        )
    }

    fun play() {
        cancelResume()
        interruptCount = 0
        val state = _state.value
        if (state.currentPoemId == null || state.lines.isEmpty() || (state.playing && !state.paused) || !acquireFocus()) return
        _state.value = state.copy(playing = true, paused = false, error = null)
        // Resume from the current line; if we're before the start or at/past the end, start over.
        val startLine = when {
            state.currentLine < 0 -> 0
            state.currentLine < state.lines.size -> state.currentLine
            else -> 0
        }
        speakFrom(startLine, includeIntro = state.currentLine < 0 || state.currentLine >= state.lines.size)
    }

    fun pause() {
        cancelResume()
        resumeOnFocusGain = false
        pendingStart = false   // a manual pause clears any deferred start
        val state = _state.value
        if (!state.playing && state.paused) return
        sessionToken.incrementAndGet()   // discard the queued remainder so the tail doesn't keep speaking
        tts?.stop()
        _state.value = state.copy(playing = false, paused = true)
        abandonFocus()   // release audio focus while paused so other apps regain audio
    }

    fun toggle() {
        if (_state.value.playing && !_state.value.paused) pause() else play()
    }

    fun setRate(rate: Float) {
        _state.value = _state.value.copy(rate = rate)
        applyRate()
    }

    /** Push the current speech rate to the engine. */
    private fun applyRate() {
        tts?.setSpeechRate(_state.value.rate)
    }

    /** Set the voice-engine pitch multiplier. Live-applied for the next utterance. */
    fun setPitch(pitch: Float) {
        _state.value = _state.value.copy(pitch = pitch)
        applyPitch()
    }

    private fun applyPitch() {
        tts?.setPitch(_state.value.pitch)
    }

    /**
     * Live-preview an arbitrary text with the TTS engine. No-op while not ready or for
     * blank text. Pauses active poem playback and flushes any queued speech.
     */
    fun preview(text: String) {
        val s = _state.value
        if (!s.ready || text.isBlank()) return
        if (s.playing && !s.paused) pause()
        // Acquire audio focus for the preview. If denied, do nothing.
        if (!acquireFocus()) return
        val token = sessionToken.incrementAndGet()
        applyVoice()
        tts?.setSpeechRate(s.rate)
        tts?.setPitch(s.pitch)
        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "${PREVIEW_PREFIX}$token")
    }


    /**
     * Select the voice to speak with. A blank name resets to the engine default (中文).
     * Applied live here without a rebind.
     */
    fun setVoice(name: String) {
        _state.value = _state.value.copy(voiceName = name)
        applyVoice()
        applyRate()
        applyPitch()
    }


    private fun applyVoice() {
        val engine = tts ?: return
        val name = _state.value.voiceName
        try {
            if (name.isBlank()) {
                engine.language = Locale.SIMPLIFIED_CHINESE   // engine default
                return
            }
            val voice = engine.voices?.firstOrNull { it.name == name }
            if (voice != null) engine.voice = voice
            // If the saved voice no longer exists, keep the current voice.
        } catch (_: Exception) { /* keep current voice on error */ }
    }

    /**
     * Start (or restart) the sleep timer — after [minutes] of wall-clock time, stop
     * playback. `<= 0` cancels any running timer. Re-arming cancels the old job so
     * two timers never stack.
     */
    fun setSleepTimer(minutes: Int) {
        sleepJob?.cancel()
        sleepJob = null
        _state.value = _state.value.copy(sleepMinutes = minutes)
        if (minutes <= 0) return
        sleepJob = engineScope.launch {
            delay(minutes * 60_000L)
            stop()
            _state.value = _state.value.copy(sleepMinutes = 0)
        }
    }

    /** Toggle loop-current-poem mode. */
    fun setLoop(loop: Boolean) {
        _state.value = _state.value.copy(loop = loop)
    }

    fun stop() {
        cancelResume()
        interruptCount = 0
        sleepJob?.cancel()   // a stop also cancels the sleep timer so a stale countdown can't fire later
        sleepJob = null
        pendingStart = false   // a manual stop clears any deferred start
        resumeOnFocusGain = false
        sessionToken.incrementAndGet()   // discard any in-flight auto-advance so it can't re-speak
        abandonFocus()
        tts?.stop()
        persistResumeLine(-1)   // next play restarts from the beginning
        _state.value = _state.value.copy(
            currentLine = -1,
            playing = false,
            paused = false,
            loop = false,
            sleepMinutes = 0,
            error = null,
            currentPoemId = null,   // clear so the player view can't show a stale poem after stop
        )
    }

    /** Speak the optional intro, then every line from [start]. Defers the start if TTS isn't ready. */
    private fun speakFrom(start: Int, includeIntro: Boolean) {
        cancelResume()
        // One fresh token for the entire utterance sequence (intro + all lines). All callbacks
        // from THIS batch carry it; any later load/seek/stop/preview bumps it, staling this batch.
        val token = sessionToken.incrementAndGet()
        val state = _state.value
        val engine = tts
        if (state.lines.isEmpty()) return
        if (engine == null || !state.ready) {
            pendingStart = true   // engine not bound yet — start once init completes
            return
        }
        if (!acquireFocus()) {
            _state.value = state.copy(playing = false, paused = true)
            return
        }
        val clamped = start.coerceIn(0, state.lines.lastIndex)
        val introText = if (includeIntro) introText(state) else ""
        engine.stop()
        var flush = TextToSpeech.QUEUE_FLUSH
        if (introText.isNotBlank()) {
            // No line is highlighted during the intro.
            _state.value = _state.value.copy(currentLine = -1)
            engine.speak(introText, flush, null, "$INTRO_PREFIX$token")
            flush = TextToSpeech.QUEUE_ADD
        } else {
            // No intro: highlight the start line right away.
            _state.value = _state.value.copy(currentLine = clamped)
        }
        for (i in clamped..state.lines.lastIndex) {
            engine.speak(state.lines[i], flush, null, "$token:$i")
            flush = TextToSpeech.QUEUE_ADD
        }
    }

    /** Build the spoken title/author intro, or "" when both are blank. */
    private fun introText(s: State): String {
        val title = (s.ttsTitle.ifBlank { s.title }).trim()
        val raw = s.ttsAuthor.ifBlank { s.author }.trim()
        if (title.isBlank() && raw.isBlank()) return ""
        val parts = mutableListOf<String>()
        if (title.isNotBlank()) parts.add(title)
        if (raw.isNotBlank()) parts.add(raw)   // curated override / original, verbatim
        return parts.joinToString("")
    }

    /** Parse a line utterance id (`<token>:<line>`) → (token, line), or null. */
    private fun parseLineUtterance(id: String?): Pair<Int, Int>? {
        if (id == null) return null
        val parts = id.split(':')
        if (parts.size != 2) return null
        val token = parts[0].toIntOrNull() ?: return null
        val line = parts[1].toIntOrNull() ?: return null
        return token to line
    }

    /** Parse a prefixed utterance id (`preview:<token>` / `intro:<token>`) → token, or null. */
    private fun tokenOf(id: String?, prefix: String): Int? {
        if (id == null || !id.startsWith(prefix)) return null
        return id.substring(prefix.length).toIntOrNull()
    }

    /** True if [id] is an utterance belonging to the current [sessionToken] (line, preview, or intro). */
    private fun isCurrentUtterance(id: String?): Boolean {
        parseLineUtterance(id)?.let { (token, _) -> return token == sessionToken.get() }
        tokenOf(id, PREVIEW_PREFIX)?.let { if (it == sessionToken.get()) return true }
        tokenOf(id, INTRO_PREFIX)?.let { return it == sessionToken.get() }
        return false
    }

    // When mix-mode narration is interrupted or errors, retry the current line after a
    // growing (400→800→1600→3200 ms) backoff, with no manual Play needed.
    private var resumeJob: Job? = null
    private var interruptCount = 0

    private fun cancelResume() {
        resumeJob?.cancel()
        resumeJob = null
    }

    private fun scheduleResumeAfterInterruption(fromError: Boolean = false) {
        if (!mixWithOtherApps) return
        val current = _state.value
        if (!current.playing || current.paused || current.currentPoemId == null) return
        if (fromError) {
            interruptCount = (interruptCount + 1).coerceAtMost(4)
        }
        if (resumeJob?.isActive == true) return
        val token = sessionToken.get()
        val delayMs = (400L shl interruptCount.coerceIn(0, 3)).coerceAtMost(3200L)
        resumeJob = engineScope.launch {
            delay(delayMs)
            if (token != sessionToken.get()) return@launch
            val now = _state.value
            if (!now.playing || now.paused) return@launch
            val engineBusy = try { tts?.isSpeaking == true } catch (e: Throwable) { false }
            if (engineBusy) return@launch
            resumeJob = null
            val startLine = now.currentLine.coerceIn(0, now.lines.lastIndex.coerceAtLeast(0))
            speakFrom(startLine, includeIntro = false)
        }
    }

    // ── Audio focus ────────────────────────────────────────────────────

    private fun ensureFocusRequest(): AudioFocusRequest {
        val existing = focusRequest
        if (existing != null && focusRequestMix == mixWithOtherApps) return existing
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        val gain = if (mixWithOtherApps) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                   else AudioManager.AUDIOFOCUS_GAIN
        val req = AudioFocusRequest.Builder(gain)
            .setAudioAttributes(attrs)
            .setWillPauseWhenDucked(!mixWithOtherApps)
            .setOnAudioFocusChangeListener(
                AudioManager.OnAudioFocusChangeListener { change -> onFocusChange(change) },
                Handler(Looper.getMainLooper())
            )
            .build()
        focusRequest = req
        focusRequestMix = mixWithOtherApps
        return req
    }

    /** Acquire audio focus. Returns true if narration may proceed. */
    private fun acquireFocus(): Boolean {
        if (hasAudioFocus) return true
        val am = audioManager ?: return true   // no AudioManager (shouldn't happen) → proceed
        val result = am.requestAudioFocus(ensureFocusRequest())
        hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        // Request denied: in mix mode proceed anyway; in non-mix mode return false
        // so the user can try again.
        return hasAudioFocus || mixWithOtherApps
    }

    private fun abandonFocus() {
        if (!hasAudioFocus) return
        hasAudioFocus = false
        audioManager?.abandonAudioFocusRequest(ensureFocusRequest())
    }

    private fun onFocusChange(change: Int) {
        if (mixWithOtherApps) {
            // Mix mode: on focus loss, mark that we no longer hold focus and, if speaking,
            // schedule a retry of the current line after a backoff.
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS -> {
                    hasAudioFocus = false
                    val s = _state.value
                    if (s.playing && !s.paused) scheduleResumeAfterInterruption()
                }
                else -> {}  // GAIN / DUCK: nothing to do in mix mode
            }
        } else {
            // Non-mix mode: pause on loss; resume on regain after a transient loss.
            val s = _state.value
            when (change) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    resumeOnFocusGain = (s.playing && !s.paused)
                    if (s.playing && !s.paused) {
                        tts?.stop()
                        _state.value = s.copy(playing = false, paused = true)
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    resumeOnFocusGain = false
                    hasAudioFocus = false
                    if (s.playing && !s.paused) {
                        tts?.stop()
                        _state.value = s.copy(playing = false, paused = true)
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (resumeOnFocusGain) {
                        resumeOnFocusGain = false
                        play()
                    }
                }
            }
        }
    }

    /**
     * Re-bind if the system default TTS changed, the engine never became ready, or an
     * error is showing. Safe to call anytime; does nothing while a bind is in progress.
     */
    fun refreshIfNeeded(context: Context) {
        if (tts == null || initializing) return   // nothing to rebind, or already binding
        val current = defaultEnginePackage()
        val changed = current.isNotBlank() && boundEnginePackage != null && current != boundEnginePackage
        if (!_state.value.ready || _state.value.error != null || changed) rebind(context)
    }

    private fun rebind(context: Context) {
        if (initializing) return
        cancelResume()
        val wasPlaying = _state.value.playing && !_state.value.paused
        val wasPaused = _state.value.paused
        tts?.stop()
        pendingStart = wasPlaying   // resume once rebound
        tts?.shutdown()
        tts = null
        boundEnginePackage = null
        _state.value = _state.value.copy(ready = false, engineLabel = "", voices = emptyList(), error = null)
        init(context)
        if (wasPaused) _state.value = _state.value.copy(playing = false, paused = true)
    }

    /** Package name of the OS-level default TTS engine, or empty if unknown. */
    private fun defaultEnginePackage(): String {
        val ctx = appContext ?: return ""
        // Prefer the Secure setting, then the bound instance's default engine.
        val secure = try { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH) } catch (e: Throwable) { null }
        if (!secure.isNullOrBlank()) return secure
        return try { tts?.defaultEngine } catch (e: Throwable) { null } ?: ""
    }

    /**
     * Label of the default engine: empty when unknown or for the Google engine, otherwise
     * the engine's label, falling back to its package name.
     */
    private fun detectEngineLabel(): String {
        val pkg = defaultEnginePackage()
        if (pkg.isBlank()) return ""
        if (pkg == "com.google.android.tts") return ""
        val label = try { tts?.engines?.firstOrNull { it.name == pkg }?.label } catch (e: Throwable) { null }
        return label?.takeIf { it.isNotBlank() } ?: pkg
    }

    private const val INTRO_PREFIX = "intro:"
    private const val PREVIEW_PREFIX = "preview:"
    // Prefs key for the last-read line.
    private const val KEY_RESUME_LINE = "resume_line"
    /** Persist the last-read line (-1 = beginning/finished) for cross-session "resume last". Safe/no-op if prefs unavailable. */
    private fun persistResumeLine(line: Int) {
        val ctx = appContext ?: return
        runCatching { ctx.getSharedPreferences("lfp", Context.MODE_PRIVATE).edit().putInt(KEY_RESUME_LINE, line).apply() }
    }
}
