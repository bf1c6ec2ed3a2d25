/*
 * Loops background music from one of three sources (off, a bundled raw track, or a local document
 * URI) and persists the choice and volume in SharedPreferences. init must run first: until
 * appContext is set, save, prepare and volume persistence silently do nothing. setBuiltin,
 * setLocal and setOff each save the new choice, rebuild the single shared MediaPlayer, and then
 * drop the previous local URI's persistable read grant. Whether sound plays is gated by two flags,
 * appForeground and readingSession. The asynchronous prepared and error callbacks finish the job
 * in configured or failLocal.
 */
package com.galmeto.app

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 背景音乐：循环播放。来源可三选一——关闭；用户选的内置曲目；
 * 用户用 SAF 选的本地音乐 URI。设置持久化到 SharedPreferences。
 */
object BgmPlayer {

    /** 一首内置曲目（raw 资源）。 */
    data class Track(val id: String, val label: String, val resId: Int)

    /**
     * These ids are what gets stored under KEY_BUILTIN; if a stored id is removed from this list,
     * init falls back to Off.
     */
    val tracks: List<Track> = listOf(
        Track("songjian", "松间风静", R.raw.bgm_songjian),
        Track("coniferous", "松林", R.raw.bgm_coniferous_forest),
        Track("moonlit", "月下低语", R.raw.bgm_moonlit_whispers),
        Track("bamboo", "竹笛禅音", R.raw.bgm_bamboo_flute),
        Track("harmony", "华夏和鸣", R.raw.bgm_chinese_harmony),
    )

    /** 当前选择：关闭 / 内置 / 本地。 */
    sealed interface Choice {
        data object Off : Choice
        data class Builtin(val id: String) : Choice
        data class Local(val uri: String, val name: String) : Choice
    }

    private const val PREFS = "lfp"
    private const val KEY_KIND = "bgm_kind" // off | builtin | local
    private const val KEY_BUILTIN = "bgm_builtin"
    private const val KEY_URI = "bgm_uri"
    private const val KEY_NAME = "bgm_local_name"
    /** 默认音量。 */
    private const val DEFAULT_VOLUME = 0.2f
    private const val KEY_VOLUME = "bgm_volume"

    private var appContext: Context? = null
    private var player: MediaPlayer? = null
    /**
     * True only between onPrepared and the next release. ensureStarted calls start only when this
     * is true, so a player that is still preparing is left to its callback.
     */
    private var prepared = false

    private val _choice = MutableStateFlow<Choice>(Choice.Off)
    val choiceFlow: StateFlow<Choice> = _choice
    val choice: Choice get() = _choice.value

    private var appForeground = false
    private var readingSession = false
    /**
     * Set by prepare and cleared by stop and pauseAndRelease; configured starts playback only
     * while this is still true.
     */
    private var wantStart = false

    private var currentVolume: Float = DEFAULT_VOLUME
    val volume: Float get() = currentVolume

    /** 读偏好。 */
    fun init(context: Context) {
        appContext = context.applicationContext
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored volume outside 0..1 is clamped; for example 1.4 becomes 1.0.
        currentVolume = p.getFloat(KEY_VOLUME, DEFAULT_VOLUME).coerceIn(0f, 1f)
        val kind = p.getString(KEY_KIND, "off")
        val builtinId = p.getString(KEY_BUILTIN, "") ?: ""
        // 内置曲目 id 已不存在时退回关闭，并把关闭写回偏好。
        _choice.value = when {
            // A builtin kind whose id no longer matches any track fails this test and falls
            // through to Off.
            kind == "builtin" && tracks.any { it.id == builtinId } -> Choice.Builtin(builtinId)
            kind == "local" -> {
                val uri = p.getString(KEY_URI, "") ?: ""
                if (uri.isBlank()) Choice.Off else Choice.Local(uri, p.getString(KEY_NAME, "") ?: "")
            }
            else -> Choice.Off
        }
        if (kind == "builtin" && choice is Choice.Off) save()
    }

    /** 当前来源的显示名。 */
    fun label(c: Choice = choice): String = when (c) {
        is Choice.Off -> "关闭"
        is Choice.Builtin -> tracks.firstOrNull { it.id == c.id }?.label ?: "内置音乐"
        is Choice.Local -> "本地音乐"
    }

    /** 仅内置项对应的曲目。 */
    fun trackOf(c: Choice): Track? = (c as? Choice.Builtin)?.let { b -> tracks.firstOrNull { it.id == b.id } }

    fun setBuiltin(id: String) {
        // The old URI must be read before _choice changes, because currentLocalUri looks at the
        // current choice.
        val oldUri = currentLocalUri()
        _choice.value = Choice.Builtin(id)
        save()
        reloadPlayer()
        releaseLocalPermission(oldUri)
    }

    /**
     * 选择 SAF 文档作为本地背景音，并请求持久读权限。
     * 返回值只表示“系统授权是否成功”；就算授权失败也保存选择，由播放失败闭环改回关闭。
     */
    fun setLocal(context: Context, uri: Uri): Boolean {
        val oldUri = currentLocalUri()
        val uriText = uri.toString()
        val name = displayName(context, uri)
        // Any exception from the grant request is swallowed here; only success or failure is kept
        // for the return value.
        val permissionGranted = runCatching {
            context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.isSuccess
        _choice.value = Choice.Local(uriText, name)
        save()
        reloadPlayer()
        // Re-picking the same document must not release the grant that was just taken for it.
        if (oldUri != null && oldUri != uriText) {
            releaseLocalPermission(context, oldUri)
        }
        return permissionGranted
    }

    fun setOff() {
        val oldUri = currentLocalUri()
        _choice.value = Choice.Off
        save()
        release()
        releaseLocalPermission(oldUri)
    }

    fun setVolume(value: Float) {
        // Out-of-range input is clamped; for example -0.3 becomes 0. A live player picks up the
        // new level at once.
        currentVolume = value.coerceIn(0f, 1f)
        appContext?.let { ctx ->
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putFloat(KEY_VOLUME, volume).apply()
        }
        player?.setVolume(volume, volume)
    }

    /** App 可见性只控制后台是否暂停；朗读状态才允许后台继续。 */
    fun setAppForeground(active: Boolean) {
        if (appForeground == active) {
            // A repeated call still acts: a repeated true retries starting (for example after a
            // failed prepare), and a repeated false pauses again unless reading is active.
            if (active) ensureStarted() else if (!readingSession) pauseAndRelease()
            return
        }
        appForeground = active
        if (active) {
            ensureStarted()
        } else if (!readingSession) {
            pauseAndRelease()
        }
    }

    /** 朗读状态本身允许音频在 App 退到后台后继续。 */
    fun setReadingSession(active: Boolean) {
        if (readingSession == active) return
        readingSession = active
        // In the foreground, both starting and ending reading call ensureStarted. In the
        // background, only the end of reading stops audio; starting reading there does not create
        // a player.
        if (appForeground) {
            ensureStarted()
        } else if (!active) {
            pauseAndRelease()
        }
    }

    private fun pauseAndRelease() {
        pausePlayer()
        release()
        wantStart = false
    }

    /** 停止并释放（不改可见性标志）。 */
    fun stop() {
        wantStart = false
        release()
    }

    private fun ensureStarted() {
        // No player means prepare, which starts asynchronously in configured. A prepared but
        // paused player is resumed. An unprepared player is left alone.
        if (choice is Choice.Off) return
        val p = player
        if (p == null) {
            prepare()
        } else if (prepared && !p.isPlaying) {
            try { p.start() } catch (_: Exception) {}
        }
    }

    private fun pausePlayer() {
        val p = player ?: return
        if (p.isPlaying) try { p.pause() } catch (_: Exception) {}
    }

    /** 来源变化后放弃旧播放器，按需重新准备。 */
    private fun reloadPlayer() {
        release()
        // A player is built only when it could be heard; otherwise the next ensureStarted prepares
        // it.
        if ((appForeground || readingSession) && choice !is Choice.Off) prepare()
    }

    private fun prepare() {
        val ctx = appContext ?: return
        wantStart = true
        when (val c = choice) {
            is Choice.Off -> return
            is Choice.Builtin -> {
                val t = tracks.firstOrNull { it.id == c.id } ?: return
                // If the raw resource cannot be opened, no player is created and playback stays
                // silent.
                val afd = runCatching { ctx.resources.openRawResourceFd(t.resId) }.getOrNull() ?: return
                val mp = MediaPlayer()
                // The player is stored before the data source is set, so release and the callbacks
                // can identify it.
                player = mp
                prepared = false
                mp.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                )
                mp.setOnPreparedListener {
                    prepared = true
                    configured(it)
                }
                // A playback error on a bundled track only drops the player; the saved choice
                // stays Builtin.
                mp.setOnErrorListener { _, _, _ -> release(); true }
                try {
                    // use closes the asset descriptor once MediaPlayer has taken the data source.
                    afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                    mp.prepareAsync()
                } catch (_: Exception) {
                    release()
                }
            }
            is Choice.Local -> {
                if (c.uri.isBlank()) return
                val mp = MediaPlayer()
                player = mp
                prepared = false
                mp.setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                )
                mp.setOnPreparedListener {
                    prepared = true
                    configured(it)
                }
                // The source player is passed on so failLocal can ignore errors from a player that
                // has already been replaced.
                mp.setOnErrorListener { source, _, _ -> failLocal(source); true }
                try {
                    mp.setDataSource(ctx, Uri.parse(c.uri))
                    mp.prepareAsync()
                } catch (_: Exception) { failLocal(mp) }
            }
        }
    }

    private fun configured(mp: MediaPlayer) {
        // Looping and volume are applied only after preparation, and start is skipped if the app
        // went silent in the meantime.
        mp.isLooping = true
        mp.setVolume(volume, volume)
        if (wantStart && (appForeground || readingSession)) {
            try { mp.start() } catch (_: Exception) {}
        }
    }

    /** 仅返回真正的本地背景音 URI；内置与“关闭”不持有外部授权。 */
    private fun currentLocalUri(): String? =
        (choice as? Choice.Local)?.uri?.takeIf { it.isNotBlank() }

    private fun releaseLocalPermission(uri: String?) {
        val context = appContext ?: return
        releaseLocalPermission(context, uri)
    }

    /** 释放某个 URI 的持久读权限；失败只记日志。 */
    private fun releaseLocalPermission(context: Context, uri: String?) {
        // Null or blank means there is no grant to drop, for example when switching from a bundled
        // track or from Off.
        if (uri.isNullOrBlank()) return
        try {
            context.contentResolver.releasePersistableUriPermission(
                Uri.parse(uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        } catch (e: Exception) {
            Log.w("BgmPlayer", "release persistable URI failed", e)
        }
    }

    private fun failLocal(source: MediaPlayer) {
        // 只处理当前本地 MediaPlayer 的异步失败；旧 player 回调必须忽略，不能关闭用户刚选的新背景音。
        if (choice !is Choice.Local || player !== source) return
        // Captured before the choice becomes Off, after which currentLocalUri would return null.
        val oldUri = currentLocalUri()
        release()
        _choice.value = Choice.Off
        save()
        releaseLocalPermission(oldUri)
        appContext?.let { Toast.makeText(it, "本地音乐无法播放，已关闭背景音乐", Toast.LENGTH_LONG).show() }
    }

    private fun release() {
        // stop and release are guarded separately, so a player in a bad state is still released
        // and the field is always cleared.
        prepared = false
        player?.let { p ->
            try { p.stop() } catch (_: Exception) {}
            try { p.release() } catch (_: Exception) {}
        }
        player = null
    }

    private fun save() {
        val ctx = appContext ?: return
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        // Off and Builtin clear the stored URI and name. Local leaves KEY_BUILTIN untouched, so an
        // older bundled id can remain in storage.
        when (val c = choice) {
            is Choice.Off -> p.putString(KEY_KIND, "off").remove(KEY_URI).remove(KEY_NAME)
            is Choice.Builtin -> p.putString(KEY_KIND, "builtin").putString(KEY_BUILTIN, c.id)
                .remove(KEY_URI).remove(KEY_NAME)
            is Choice.Local -> p.putString(KEY_KIND, "local").putString(KEY_URI, c.uri)
                .putString(KEY_NAME, c.name)
        }
        // apply writes asynchronously; the in-memory _choice is already the source of truth.
        p.apply()
    }

    /** 用 DISPLAY_NAME 取本地文件名，查不到退化到路径末段。 */
    fun displayName(context: Context, uri: Uri): String {
        // A null cursor, an empty cursor or a query exception all yield null here.
        val fromQuery = runCatching {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()
        // The fallback keeps only the text after the last slash; for example a last segment of
        // "primary:Music/a.mp3" gives "a.mp3".
        return fromQuery?.takeIf { it.isNotBlank() }
            ?: uri.lastPathSegment?.substringAfterLast('/') ?: "本地音乐"
    }
}
