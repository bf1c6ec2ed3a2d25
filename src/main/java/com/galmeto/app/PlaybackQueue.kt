/*
 * Holds one process-wide playback queue: an ordered, de-duplicated list of poem ids, a position in
 * it and a shuffle flag, all mirrored into shared preferences. setQueue and clear replace that
 * state and bump a generation counter. next, prev and restoreSaved run under a mutex and go
 * through moveLocked, which tries candidate positions from planMove and calls open on each until
 * one loads. open reads the poem from Room, chooses its spoken lines and speech metadata, and
 * hands them to PlaybackEngine on the main thread. init must run first: with no context, opens
 * fail and nothing is persisted.
 */
package com.galmeto.app

import android.content.Context
import com.galmeto.app.data.AppDatabase
import com.galmeto.app.data.PoemEntity
import com.galmeto.app.data.lines
import com.galmeto.app.data.spokenLines
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PlaybackQueue {
    private const val KEY_IDS = "queue_ids"
    private const val KEY_INDEX = "queue_index"
    private const val KEY_CURRENT = "queue_current"
    private const val KEY_SHUFFLE = "queue_shuffle"
    private const val KEY_RESUME_LINE = "resume_line"

    /**
     * Backs currentId. It is written by setQueue, by clear and by every successful open.
     */
    private val _currentId = MutableStateFlow<Int?>(null)
    private var ids: List<Int> = emptyList()
    /**
     * -1 means there is no position, and moveLocked then starts from where the current id sits in
     * the list.
     */
    private var index = -1
    private var shuffle = false
    private var appContext: Context? = null
    /**
     * The ids list last written to prefs. It stays null until the first persist, so the first
     * non-empty queue is always written.
     */
    private var persistedIds: List<Int>? = null

    // Serializes moves and restores so concurrent calls can't interleave
    // index updates, Room lookups, or prefs writes.
    private val moveMutex = Mutex()

    // Bumped on every queue replacement. Moves snapshot it before suspending
    // and re-verify after; any mismatch supersedes.
    private var generation = 0

    val currentId: StateFlow<Int?> = _currentId

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * distinct keeps first occurrences. For example, [3,5,3,7] with current 7 becomes [3,5,7] with
     * index 2. Passing the same list and the same current leaves generation alone, so a move
     * already in flight is not superseded.
     */
    fun setQueue(ids: List<Int>, currentId: Int?, shuffle: Boolean = false) {
        val deduped = ids.distinct()
        val idsChanged = deduped != this.ids
        if (idsChanged) {
            this.ids = deduped
            generation++
        } else if (currentId != null && currentId != _currentId.value) {
            // Same ids but a different current entry
            generation++
        }
        this.shuffle = shuffle
        // A current id that is absent from the list still becomes currentId, but with index -1.
        index = currentId?.let { this.ids.indexOf(it).takeIf { i -> i >= 0 } } ?: -1
        _currentId.value = currentId
        // Rewrite the ids only when the list itself changed.
        persist(idsChanged)
    }

    fun clear() {
        // Any open or move that is suspended sees the new generation and gives up without loading.
        generation++
        ids = emptyList()
        index = -1
        _currentId.value = null
        // With ids now empty, persist removes every queue key.
        persist()
    }

    /** Rehydrate the queue saved by a previous session and load its current
     *  entry paused at the resume line. Returns false when there is no saved
     *  queue. Serialized through [moveMutex] so a concurrent next/prev can't
     *  observe or clobber a half-restored index. */
    suspend fun restoreSaved(): Boolean = moveMutex.withLock {
        val ctx = appContext ?: return false
        val prefs = prefs(ctx)
        // Non-numeric pieces are dropped. A missing key splits into one empty piece, which leaves
        // an empty list, so the method returns false.
        val saved = prefs.getString(KEY_IDS, "").orEmpty()
            .split(",").mapNotNull { it.toIntOrNull() }
        if (saved.isEmpty()) return false
        ids = saved
        shuffle = prefs.getBoolean(KEY_SHUFFLE, false)
        // A stored current of zero or below falls back to the first saved id.
        val wanted = prefs.getInt(KEY_CURRENT, -1).takeIf { it > 0 } ?: saved.first()
        val at = saved.indexOf(wanted)
        index = if (at >= 0) at else -1
        // autoPlay false makes open resume at the saved line without playing.
        if (open(wanted, autoPlay = false)) return true
        // Current entry unplayable right now: fall forward through the saved
        // order until one loads. Clear the resume line — it belonged to a
        // poem that isn't being restored.
        prefs.edit().remove(KEY_RESUME_LINE).apply()
        // If the wanted id is not in the list, -1 makes moveLocked start from the current id's
        // position.
        index = if (at >= 0) at else -1
        // This calls moveLocked rather than move because the mutex is already held, and kotlinx
        // Mutex is not reentrant.
        return moveLocked(+1, autoPlay = false) == MoveResult.MOVED
    }

    suspend fun next(): MoveResult = move(+1)
    suspend fun prev(): MoveResult = move(-1)

    private suspend fun move(step: Int, autoPlay: Boolean = true): MoveResult =
        moveMutex.withLock { moveLocked(step, autoPlay) }

    /** Tries the candidates [planMove] yields in the requested direction,
     *  reshuffling when the plan asks for it, and reports
     *  [MoveResult.EMPTY] when nothing loads. A detected queue change
     *  ([generation] bump across a suspension) reports
     *  [MoveResult.SUPERSEDED] instead. */
    private suspend fun moveLocked(step: Int, autoPlay: Boolean = true): MoveResult {
        // Candidates index into this snapshot, so a setQueue during a suspension cannot shift what
        // snapshot[i] refers to.
        val gen = generation
        val snapshot = ids
        // Fall back to the current id's position when the stored index is
        // out of range.
        val start = if (index in snapshot.indices) index
            else snapshot.indexOf(_currentId.value).takeIf { it >= 0 } ?: -1
        when (val plan = planMove(snapshot.size, start, step, shuffle)) {
            MovePlan.Exhausted -> return MoveResult.EMPTY
            MovePlan.Reshuffle -> {
                // This makes a fresh random order and opens its entries in turn until one loads. If
                // none does, control falls through to the final EMPTY/SUPERSEDED check.
                ids = snapshot.shuffled()
                index = -1
                for (id in ids) {
                    if (gen != generation) return MoveResult.SUPERSEDED
                    if (open(id, autoPlay)) return MoveResult.MOVED
                }
            }
            is MovePlan.Try -> {
                for (i in plan.candidates) {
                    // The check runs before each attempt, so a replaced queue stops the loop
                    // before the next open.
                    if (gen != generation) return MoveResult.SUPERSEDED
                    index = i
                    if (open(snapshot[i], autoPlay)) return MoveResult.MOVED
                }
                // Once every candidate has failed, the index goes back to where the move started,
                // unless a new queue has replaced this one meanwhile.
                if (gen == generation) index = start
            }
        }
        return if (gen != generation) MoveResult.SUPERSEDED else MoveResult.EMPTY
    }

    /**
     * Returns true only after the engine has received the poem. Only then is the current id set
     * and the state persisted.
     */
    private suspend fun open(id: Int, autoPlay: Boolean = true): Boolean {
        val ctx = appContext ?: return false
        // Re-check after each suspension so a superseded open loads nothing.
        val gen = generation
        val poem = withContext(Dispatchers.IO) {
            AppDatabase.get(ctx).poemDao().byId(id)
        } ?: return false
        if (gen != generation) return false
        // Without a spoken script on the poem row, fall back to the TTS
        // sidecar, and to the display lines after that.
        AssetStore.ensureTtsLoaded(ctx)
        if (gen != generation) return false
        val spoken = withContext(Dispatchers.IO) {
            // The order is the row's spoken lines, then the TTS sidecar entry, then the display
            // lines.
            poem.spokenLines().ifEmpty { AssetStore.tts[id].orEmpty() }
        }.ifEmpty { poem.lines() }
        if (gen != generation) return false
        // Carry the speech metadata alongside the display text.
        val speechTitle = resolveTtsTitle(poem)
        val speechAuthor = resolveTtsAuthor(poem)
        // Auto-play starts from the top (-1). A paused restore reads the saved resume line, which
        // defaults to -1.
        val startLine = if (autoPlay) -1 else prefs(ctx).getInt(KEY_RESUME_LINE, -1)
        return withContext(Dispatchers.Main) {
            // This is the last generation check, made on the main thread just before the engine is
            // touched.
            if (gen != generation) return@withContext false
            // This builds "dynasty · author" and drops blank parts, so a blank dynasty shows the
            // author alone.
            val author = listOf(poem.dynasty, poem.author).filter { it.isNotBlank() }.joinToString(" · ")
            if (autoPlay) {
                PlaybackEngine.load(poem.title, author, spoken, autoPlay = true, poemId = poem.id, ttsTitle = speechTitle, ttsAuthor = speechAuthor)
            } else {
                PlaybackEngine.restore(poem.title, author, spoken, poem.id, speechTitle, startLine, speechAuthor)
            }
            true
        }.also { if (it) { _currentId.value = id; persist() } }
    }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("lfp", Context.MODE_PRIVATE)

    /** Persist the queue snapshot. Index/current/shuffle writes are tiny and
     *  safe to repeat; the ids list is only rewritten when forced or when it
     *  differs from the last written list. */
    private fun persist(writeIds: Boolean = false) {
        val ctx = appContext ?: return
        val prefs = prefs(ctx)
        prefs.edit().apply {
            // An empty queue clears all keys and records an empty list, so the next non-empty list
            // is always rewritten.
            if (ids.isEmpty()) {
                remove(KEY_IDS).remove(KEY_INDEX).remove(KEY_CURRENT).remove(KEY_SHUFFLE)
                persistedIds = emptyList()
            } else {
                if (writeIds || persistedIds != ids) {
                    putString(KEY_IDS, ids.joinToString(","))
                    persistedIds = ids
                }
                // Index, current and shuffle are rewritten on every call, whether or not the ids
                // are.
                putInt(KEY_INDEX, index)
                    .putInt(KEY_CURRENT, _currentId.value ?: -1)
                    .putBoolean(KEY_SHUFFLE, shuffle)
            }
        }.apply()
    }

    /** The title string the engine speaks: the poem row's pinyinJson "tts_t"
     *  when present, otherwise the pinyin title table. */
    private fun resolveTtsTitle(poem: PoemEntity): String {
        // Missing or malformed JSON yields "" through runCatching, and the title table is used
        // instead.
        val planted = runCatching { JSONObject(poem.pinyinJson).optString("tts_t", "") }.getOrDefault("")
        return planted.ifBlank { AssetStore.pinyinTitles[poem.id].orEmpty() }
    }

    /** Spoken author line: the poem row's pinyinJson "tts_a" when present,
     *  otherwise the pinyin table's author, joined after the dynasty. */
    private fun resolveTtsAuthor(poem: PoemEntity): String {
        val planted = runCatching { JSONObject(poem.pinyinJson).optString("tts_a", "") }.getOrDefault("")
        val name = planted.ifBlank { AssetStore.pinyin[poem.id]?.ttsAuthor.orEmpty() }
        // With no name, the result is empty even when a dynasty exists.
        if (name.isBlank()) return ""
        return listOf(poem.dynasty, name).filter { it.isNotBlank() }.joinToString(" · ")
    }

}
