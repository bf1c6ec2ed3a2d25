/*
 * The app's top composable. It holds the app's state, with the settings in the "lfp" preferences,
 * runs the start (engine, queue, music and asset inits, the first-launch seed, the filter index,
 * then the saved queue, the last shown poem or a first pick), provides the palette, font and bold
 * locals, and shows one screen at a time: the main screen in listen or read mode, or the overlay
 * that settingsMode names (filter, search, favorites, history, detail, settings, about, data).
 */
package com.galmeto.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.galmeto.app.data.DataPackageImporter
import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.FilterSchemaStore
import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity
import com.galmeto.app.data.SyncClient
import com.galmeto.app.data.lines
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

/** Swatches offered for the custom colour of the spoken line. */
private val LyricSwatches = listOf(Color(0xFFB3352B), Color(0xFF2F6B4F), Color(0xFF2B5CB3), Color(0xFFB38A2B))

private val SleepChoices = listOf(0, 15, 30, 60)

private fun readFilterState(prefs: SharedPreferences): Map<String, Set<String>> {
    val o = runCatching { JSONObject(prefs.getString("filter_state", "{}") ?: "{}") }.getOrElse { JSONObject() }
    return o.keys().asSequence().associateWith { k ->
        val a = o.optJSONArray(k) ?: JSONArray()
        (0 until a.length()).map { a.optString(it) }.toSet()
    }
}

private fun readHistory(prefs: SharedPreferences): List<Pair<Int, Long>> =
    prefs.getString("history", "").orEmpty().split(",").mapNotNull { e ->
        val (id, at) = e.split(":").takeIf { it.size == 2 } ?: return@mapNotNull null
        (id.toIntOrNull() ?: return@mapNotNull null) to (at.toLongOrNull() ?: return@mapNotNull null)
    }

@Composable
fun App(dao: PoemDao, firstLaunch: Boolean) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("lfp", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val state by PlaybackEngine.state.collectAsState()
    val bgmChoice by BgmPlayer.choiceFlow.collectAsState()

    // Either "listen" or "read", saved under "mode"; listen mode shows and plays poem, read mode
    // shows readPoem unless linked mode is on.
    val mode = remember { mutableStateOf(prefs.getString("mode", "listen") ?: "listen") }
    // An empty string shows MainScreen and any other value names an overlay; it is not saved, so
    // each launch opens on the main screen.
    val settingsMode = remember { mutableStateOf("") }
    // The settingsMode value that the detail overlay's back link returns to; the history overlay
    // sets it before opening detail.
    val detailFrom = remember { mutableStateOf("") }
    // The poem shown in listen mode, and in read mode while linked; each id it takes is saved as
    // "last_poem" for the next launch.
    val poem = remember { mutableStateOf<PoemEntity?>(null) }
    // The poem shown in read mode when not linked; it is re-fetched after a sync or import.
    val readPoem = remember { mutableStateOf<PoemEntity?>(null) }
    // A counter whose every increment starts playback through the effect keyed on it; it starts at
    // 0 and that effect ignores 0, so nothing plays on the first composition. PoemBody also gets
    // it as its sessionKey.
    val playKey = remember { mutableIntStateOf(0) }
    // The poem that a step or an opened row chose to play, until the queue has opened it.
    val playChoice = remember { mutableStateOf<PoemEntity?>(null) }
    // Handed only to PoemIdCollector, which receives each id the queue reports.
    val playingSession = remember { mutableStateOf(false) }
    // The list the playing poem was opened from. A null here makes playPoem take its order from
    // the shuffle bag.
    val playList = remember { mutableStateOf<List<PoemEntity>?>(null) }
    // Becomes true only at the end of the start effect, so the read-mode pick waits for the filter
    // index and the first poem.
    val started = remember { mutableStateOf(false) }

    val schema = remember { mutableStateOf(FilterSchemaStore.load(ctx)) }
    // Stays null until the start effect builds it, so counts in the filter overlay show 0 before
    // then.
    val filterIndex = remember { mutableStateOf<FilterIndex?>(null) }
    // Saved selections go through the schema's sanitize before use, so keys or values the current
    // schema no longer has are handed to it first.
    val filterState = remember { mutableStateOf(schema.value.sanitize(readFilterState(prefs))) }
    val favOnly = remember { mutableStateOf(prefs.getBoolean("fav_only", false)) }
    // Stored as comma-joined ids; pieces that do not parse as Int are dropped, so an absent or
    // empty pref gives an empty set.
    val favIds = remember {
        mutableStateOf(prefs.getString("fav_ids", "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }.toSet())
    }
    // Set by any change in the filter overlay; the "another" action checks it to pick with the new
    // filters instead of stepping on.
    val filtersDirty = remember { mutableStateOf(false) }
    // Bumped after each successful sync or import. Effects keyed on it reload the schema, index,
    // shown poems and data counts, and 0 means neither has happened this session.
    val syncEpoch = remember { mutableIntStateOf(0) }

    // The shuffle bag and its mutex, ready flag, size, position (-1 before any pick) and version
    // are passed together to every bag helper, which share them.
    val bag = remember { ShuffleBag() }
    val bagMutex = remember { Mutex() }
    val bagReady = remember { mutableStateOf(false) }
    val bagSize = remember { mutableIntStateOf(0) }
    val bagPos = remember { mutableIntStateOf(-1) }
    val bagVersion = remember { mutableIntStateOf(0) }
    // When on, read mode shows the same poem and bag position as listen mode instead of its own
    // list.
    val linkedMode = remember { mutableStateOf(prefs.getBoolean("linked_mode", false)) }

    // "single" shows one poem in read mode and "list" shows listItems; opening a poem from a list
    // sets it back to "single".
    val lookMode = remember { mutableStateOf("single") }
    val listItems = remember { mutableStateOf<List<PoemEntity>>(emptyList()) }
    // readList and readIndex drive read mode's previous and next links; an index of -1 means the
    // poem is not in the list.
    val readList = remember { mutableStateOf<List<PoemEntity>>(emptyList()) }
    val readIndex = remember { mutableIntStateOf(-1) }

    // Pairs of poem id and the epoch milliseconds it started playing, newest first, capped at 200
    // entries.
    val history = remember { mutableStateOf(readHistory(prefs)) }
    // histDetail, histList and histIndex are the poem, ordered list and position that the detail
    // overlay shows and steps through.
    val histDetail = remember { mutableStateOf<PoemEntity?>(null) }
    val histList = remember { mutableStateOf<List<PoemEntity>>(emptyList()) }
    val histIndex = remember { mutableIntStateOf(-1) }

    // The saved index is clamped so a value beyond the presets, for example 9 with four presets,
    // becomes 3 instead of failing the lookup.
    val paletteIndex = remember { mutableIntStateOf(prefs.getInt("palette", 0).coerceIn(0, PalettePresets.lastIndex)) }
    // Only the stored value "serif" turns the serif family on; any other string, or none, gives
    // sans serif.
    val serif = remember { mutableStateOf(prefs.getString("font", "default") == "serif") }
    val bold = remember { mutableStateOf(prefs.getBoolean("bold", false)) }
    // "accent" colours the spoken line with the palette's accent, "custom" with lyricCustomColor.
    val lyricColorMode = remember { mutableStateOf(prefs.getString("lyric_color_mode", "accent") ?: "accent") }
    // The colour is stored as an ARGB Int, defaulting to the first swatch.
    val lyricCustomColor = remember { mutableStateOf(Color(prefs.getInt("lyric_custom_color", LyricSwatches[0].toArgb()))) }
    val showPinyin = remember { mutableStateOf(prefs.getBoolean("show_pinyin", true)) }
    val follow = remember { mutableStateOf(prefs.getBoolean("follow", true)) }
    val mixOthers = remember { mutableStateOf(prefs.getBoolean("mix_others", true)) }

    // Sets the state first so the UI updates, then writes the pref through the core-ktx edit
    // block, which applies rather than commits by default.
    fun <T> persist(state: MutableState<T>, value: T, write: SharedPreferences.Editor.() -> Unit) {
        state.value = value
        prefs.edit { write() }
    }

    // ── Playing ────────────────────────────────────────────────────────────────────
    /** Queues the poem with the list it was opened from (or the bag) and lets the queue open it. */
    fun playPoem(p: PoemEntity) = scope.launch {
        // A poem opened from a list plays in that list's order; otherwise the bag is made ready
        // first and its ids give the order.
        val ids = playList.value?.map { it.id } ?: run {
            ensureBag(bagMutex, bag, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion)
            bag.ids
        }
        // indexOf gives -1 when the poem is not in the list.
        val at = ids.indexOf(p.id)
        // The queue starts at the poem and goes on in the list's order, so next() opens it.
        PlaybackQueue.setQueue(listOf(p.id) + ids.drop(at + 1) + ids.take(at.coerceAtLeast(0)), null)
        PlaybackQueue.next()
        // The choice is cleared only if it is still this poem, so a newer choice made while this
        // coroutine ran is kept; once cleared, the queue's id reports reach the collector again.
        if (playChoice.value?.id == p.id) playChoice.value = null
    }

    /** Opens a poem with the list it was picked from, to listen or to read by mode. */
    fun openPoem(p: PoemEntity, list: List<PoemEntity>) {
        // The overlay is closed before the launched work runs.
        settingsMode.value = ""
        scope.launch {
            // In listen mode the choice and its list are recorded before playback starts, so
            // playPoem queues the list's order and the collector ignores stale ids. Linked mode
            // hands playKey to seekBagToPoem instead of bumping it here.
            if (mode.value == "listen") {
                playChoice.value = p
                playList.value = list
                if (linkedMode.value) {
                    seekBagToPoem(bag, p, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion, playKey)
                } else {
                    playKey.intValue++
                }
                poem.value = p
            } else if (linkedMode.value) {
                seekToPoem(bag, p, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion, readList, readIndex, lookMode)
                poem.value = p
            } else {
                readPoem.value = p
                readList.value = list
                readIndex.intValue = list.indexOf(p)
                lookMode.value = "single"
            }
        }
    }

    // ── The start ─────────────────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Saved rate, pitch, voice and mixing are handed to the engine before init, falling back
        // to the engine's current rate and pitch when none is saved.
        PlaybackEngine.setRate(prefs.getFloat("tts_rate", PlaybackEngine.state.value.rate))
        PlaybackEngine.setPitch(prefs.getFloat("tts_pitch", PlaybackEngine.state.value.pitch))
        PlaybackEngine.setVoice(prefs.getString("tts_voice", "") ?: "")
        PlaybackEngine.setMixWithOtherApps(mixOthers.value)
        PlaybackEngine.init(ctx)
        PlaybackQueue.init(ctx)
        BgmPlayer.init(ctx)
        // The lifecycle observer ran before the saved music was read: start it if the app is in sight.
        BgmPlayer.setAppForeground(AppForeground.visible)
        // Speech and pinyin assets are loaded before the seed import and index build.
        AssetStore.ensureTtsLoaded(ctx)
        AssetStore.ensurePinyinLoaded(ctx)
        // On first launch a seed baseline is applied only when seedMeta returns one, then the seed
        // assets are imported into the database, so the index below covers them.
        if (firstLaunch) {
            SyncClient.seedMeta(ctx)?.let { SyncClient.applySeedBaseline(ctx, it) }
            SyncClient.importSeedAssets(ctx, dao)
        }
        // The index is built after the seed import; counts and picks all read it.
        filterIndex.value = buildFilterIndex(dao, schema)
        // Only when the queue has no saved state does the start fall back to the last shown poem
        // (ids above 0), and then to a fresh pick whose result pickNextPoem leaves in poem.
        if (!PlaybackQueue.restoreSaved()) {
            val last = prefs.getInt("last_poem", -1)
            poem.value = (if (last > 0) fetchPoemById(dao, last) else null) ?: run {
                pickNextPoem(linkedMode, poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, playList, filtersDirty)
                poem.value
            }
        }
        // Unblocks the read-mode pick effect.
        started.value = true
    }
    LaunchedEffect(Unit) {
        // This effect runs for the composition's lifetime and feeds every queue id to the
        // collector, which updates the shown poem and the history detail state.
        val collector = PoemIdCollector(poem, dao, playingSession, settingsMode, detailFrom, histDetail, histList, histIndex)
        // While a chosen poem waits for the queue, a late report of the poem before it is passed over.
        PlaybackQueue.currentId.collect { id -> if (playChoice.value.let { it == null || it.id == id }) collector.emit(id) }
    }
    // A sync or an import rebuilds the schema and the index; the bag follows through its signature.
    LaunchedEffect(syncEpoch.intValue) {
        // The key starts at 0, so this returns on the first composition and the start effect alone
        // does the first build.
        if (syncEpoch.intValue == 0) return@LaunchedEffect
        schema.value = FilterSchemaStore.load(ctx)
        filterIndex.value = buildFilterIndex(dao, schema)
        // The shown poem is re-fetched so edits from the sync appear. If it cannot be fetched, a
        // new poem is picked and the filters are marked clean.
        val shown = poem.value?.let { fetchPoemById(dao, it.id) }
        if (shown != null) poem.value = shown
        else pickPoemAndMarkClean(poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, filtersDirty)
        // The read-mode poem is re-fetched the same way.
        readPoem.value = readPoem.value?.let { fetchPoemById(dao, it.id) }
    }
    LaunchedEffect(playKey.intValue) {
        // Each bump plays the pending choice if there is one, else the shown poem. playPoem
        // launches in the composition scope, so a later bump restarting this effect does not
        // cancel it.
        if (playKey.intValue > 0) (playChoice.value ?: poem.value)?.let { playPoem(it) }
    }
    LaunchedEffect(poem.value?.id) {
        // Runs on each change of the shown id, so the next launch can reopen it.
        poem.value?.let { prefs.edit { putInt("last_poem", it.id) } }
    }
    LaunchedEffect(mode.value, started.value) {
        // A read-mode poem is picked only after the start, only when none is shown and only when
        // not linked, because linked mode shows poem instead.
        if (started.value && mode.value == "read" && readPoem.value == null && !linkedMode.value) {
            pickReadPoem(filterIndex, filterState, favOnly, favIds, readPoem, filtersDirty)
        }
    }
    LaunchedEffect(state.playing) { BgmPlayer.setReadingSession(state.playing) }
    // Each poem that starts playing goes to the front of the history.
    LaunchedEffect(state.currentPoemId, state.playing) {
        val id = state.currentPoemId ?: return@LaunchedEffect
        if (!state.playing || history.value.firstOrNull()?.first == id) return@LaunchedEffect
        val next = (listOf(id to System.currentTimeMillis()) + history.value.filter { it.first != id }).take(200)
        persist(history, next) { putString("history", next.joinToString(",") { "${it.first}:${it.second}" }) }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Foreground changes reach the music player on start and stop; the returned
    // ForegroundObserverDisposable is what runs when the owner changes or the effect leaves.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> BgmPlayer.setAppForeground(true)
                Lifecycle.Event.ON_STOP -> BgmPlayer.setAppForeground(false)
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ForegroundObserverDisposable(lifecycleOwner, observer)
    }

    // Each preset is a pair of label and palette; only the palette is provided.
    val palette = PalettePresets[paletteIndex.intValue].second
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalAppFontFamily provides if (serif.value) FontFamily.Serif else FontFamily.SansSerif,
        LocalAppBold provides bold.value,
    ) {
        Column(Modifier.fillMaxSize().background(Paper)) {
            // The shared back action closes any overlay and returns to MainScreen.
            val back = { settingsMode.value = "" }
            when (settingsMode.value) {
                "filter" -> Overlay("筛选", "按题材与季节挑选诗词", back) {
                    // Within the filter overlay, each schema dimension is shown as a label with
                    // rows of chips.
                    val index = filterIndex.value
                    schema.value.dimensions.forEach { dim ->
                        SectionLabel(dim.label)
                        // Ceiling division splits options evenly over the dimension's rows: 7
                        // options in 2 rows gives 4 per row, chunked as 4 and 3. The clamp keeps
                        // chunked from getting 0 when a dimension has no options.
                        val perRow = (dim.options.size + dim.rows - 1) / dim.rows
                        dim.options.chunked(perRow.coerceAtLeast(1)).forEach { row ->
                            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                                row.forEach { opt ->
                                    val sel = filterState.value[dim.key].orEmpty()
                                    // Tapping a selected option removes it, tapping in a
                                    // single-choice dimension replaces the selection, and
                                    // otherwise the option is added.
                                    AppChip(opt.value in sel, {
                                        val now = when {
                                            opt.value in sel -> sel - opt.value
                                            dim.cardinality == "single" -> setOf(opt.value)
                                            else -> sel + opt.value
                                        }
                                        // Dimensions left with no selection are dropped, so the
                                        // stored map holds only active filters.
                                        val next = (filterState.value + (dim.key to now)).filterValues { it.isNotEmpty() }
                                        // Saved as a JSON object of arrays, the shape
                                        // readFilterState reads back.
                                        persist(filterState, next) { putString("filter_state", JSONObject(next.mapValues { JSONArray(it.value.toList()) }).toString()) }
                                        // The shown poem stays; the next "another" action sees
                                        // this flag and picks under the new filters.
                                        filtersDirty.value = true
                                    }, opt.label)
                                }
                            }
                        }
                    }
                    // The favourites-only switch also marks the filters changed.
                    SettingSwitch("只看收藏", favOnly.value) { persist(favOnly, it) { putBoolean("fav_only", it) }; filtersDirty.value = true }
                    // The count stays 0 until the index exists.
                    Text("符合 ${index?.let { countFiltered(it, filterState, favOnly, favIds) } ?: 0} 首", color = Ink)
                    AppTextLink("清除筛选", {
                        // Clearing removes the stored key, which reads back as an empty map.
                        persist(filterState, emptyMap()) { remove("filter_state") }
                        filtersDirty.value = true
                    })
                }
                "search" -> Overlay("搜索", "按标题、作者或诗句查找", back) {
                    // Query and results live inside the overlay, so they reset each time search is
                    // opened.
                    val query = remember { mutableStateOf("") }
                    val results = remember { mutableStateOf<List<PoemEntity>?>(null) }
                    OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("标题、作者或诗句") })
                    // Each query change restarts this effect and cancels the previous search. A
                    // blank query gives null, which shows neither rows nor the empty message.
                    LaunchedEffect(query.value) {
                        results.value = if (query.value.isBlank()) null else searchPoems(dao, query.value.trim())
                    }
                    val found = results.value
                    if (found != null && found.isEmpty()) EmptyState("没有找到相关诗词")
                    // A result opens with the whole result list as its context for order.
                    found?.forEach { p -> PoemRow(p.title, metaLine(p.dynasty, p.author)) { openPoem(p, found) }; RowDivider() }
                }
                "favorites" -> Overlay("收藏", "收藏过的诗词", back, scroll = false) {
                    val favItems = remember { mutableStateOf<List<PoemEntity>>(emptyList()) }
                    // The favourites are reloaded whenever the favourite set changes, including a
                    // removal made from a row.
                    LaunchedEffect(favIds.value) { favItems.value = loadFavorites(dao, favIds.value) }
                    val list = favItems.value
                    if (list.isEmpty()) EmptyState("还没有收藏")
                    LazyColumn {
                        // Rows are keyed by poem id so LazyColumn keeps row state across reloads.
                        items(list.size, key = ItemKeyLookup({ (it as PoemEntity).id }, list), contentType = ItemContentLookup(NullItemContentType, list)) {
                            FavoritesItem(it, list, ::openPoem, favItems)
                        }
                    }
                }
                "history" -> Overlay("历史", "最近收听的诗词，新的在前", back, scroll = false) {
                    val rows = remember { mutableStateOf<Map<Int, PoemEntity>>(emptyMap()) }
                    val hist = history.value
                    // History ids are looked up in one load and mapped by id for the rows.
                    LaunchedEffect(hist) { rows.value = loadRows(dao, hist.map { it.first }).associateBy { it.id } }
                    if (hist.isEmpty()) EmptyState("还没有收听记录")
                    // Remembered once, this opens the poem and then shows it in the detail overlay
                    // with the whole ordered list for stepping. openPoem clears settingsMode
                    // before its launched work, and the assignment here runs after that, so detail
                    // stays open.
                    val onOpenListen = remember {
                        { p: PoemEntity, ordered: List<PoemEntity> ->
                            openPoem(p, ordered)
                            histList.value = ordered
                            histIndex.intValue = ordered.indexOf(p)
                            histDetail.value = p
                            detailFrom.value = "history"
                            settingsMode.value = "detail"
                        }
                    }
                    // Rebuilt only when the history list changes.
                    val row = remember(hist) { HistoryItemContent(hist, hist, onOpenListen, ::openPoem, rows, mode) }
                    LazyColumn {
                        // The row class is called from a composable lambda, which passes it the composer.
                        items(hist.size, key = HistoryItemKey({ it.first }, hist), contentType = HistoryItemContentType(HistoryItemsNullKey, hist)) {
                            row(this, it)
                        }
                    }
                }
                "detail" -> Overlay(histDetail.value?.title ?: "", histDetail.value?.let { metaLine(it.dynasty, it.author) } ?: "", { settingsMode.value = detailFrom.value }) {
                    val p = histDetail.value
                    if (p != null) {
                        // The body gets a fixed height so it fits inside the scrolling overlay
                        // column.
                        PoemBody(p.id, playKey.intValue, p.lines(), displayPinyin(p, AssetStore.pinyin[p.id]), showPinyin.value, bold.value,
                            highlightLine(p.id, state.currentPoemId, state.currentLine), follow.value, state.playing, Modifier.height(320.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        // Each step is enabled only while the target index lies inside the list,
                        // so 0 has no previous and the last entry has no next.
                        for ((label, step) in listOf("上一首" to -1, "下一首" to 1)) {
                            val to = histIndex.intValue + step
                            // A step shows the poem, records it as the pending choice with the
                            // history list as its order, and bumps playKey so it plays.
                            AppOutlineButton(label, {
                                val next = histList.value[to]
                                histIndex.intValue = to
                                histDetail.value = next
                                poem.value = next
                                playChoice.value = next
                                playList.value = histList.value
                                playKey.intValue++
                            }, enabled = to in histList.value.indices)
                        }
                    }
                }
                "settings" -> Overlay("设置", "外观、语音与背景音乐", back) {
                    SectionLabel("配色")
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        PalettePresets.forEachIndexed { i, (label, _) ->
                            AppChip(paletteIndex.intValue == i, { paletteIndex.intValue = i; prefs.edit { putInt("palette", i) } }, label)
                        }
                    }
                    SectionLabel("字体")
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        FilterChip(!serif.value, { persist(serif, false) { putString("font", "default") } }, ComposableSingletonsMainActivity.systemDefaultLabel)
                        AppChip(serif.value, { persist(serif, true) { putString("font", "serif") } }, "衬线")
                    }
                    SettingSwitch("粗体", bold.value) { persist(bold, it) { putBoolean("bold", it) } }
                    SectionLabel("朗读行颜色")
                    Row(horizontalArrangement = Arrangement.spacedBy(Space.sm), verticalAlignment = Alignment.CenterVertically) {
                        AppChip(lyricColorMode.value == "accent", { persist(lyricColorMode, "accent") { putString("lyric_color_mode", "accent") } }, "随配色")
                        // Remembered once; picking a swatch goes through it with the prefs and
                        // both colour states.
                        val picked = remember { LyricCustomColorPicked(prefs, lyricColorMode, lyricCustomColor) }
                        LyricSwatches.forEachIndexed { i, c ->
                            val chosen = lyricColorMode.value == "custom" && lyricCustomColor.value == c
                            Box(Modifier.size(28.dp).background(c, CircleShape).border(if (chosen) 3.dp else 0.dp, Ink, CircleShape).clickable { picked(c) }) {
                                Text("${i + 1}", Modifier.align(Alignment.Center), color = Color.White)
                            }
                        }
                    }
                    SettingSwitch("显示拼音", showPinyin.value) { persist(showPinyin, it) { putBoolean("show_pinyin", it) } }
                    SettingSwitch("跟随朗读行", follow.value) { persist(follow, it) { putBoolean("follow", it) } }
                    RowDivider()
                    SectionLabel("语速 ${"%.2f".format(state.rate)}")
                    // Rate is limited to 0.5 to 2, and every drag step goes to the engine and the
                    // prefs.
                    Slider(state.rate, { PlaybackEngine.setRate(it); prefs.edit { putFloat("tts_rate", it) } }, valueRange = 0.5f..2f, thumb = ComposableSingletonsMainActivity.thumb)
                    SectionLabel("音调 ${"%.2f".format(state.pitch)}")
                    Slider(state.pitch, { PlaybackEngine.setPitch(it); prefs.edit { putFloat("tts_pitch", it) } }, valueRange = 0.5f..2f, thumb = ComposableSingletonsMainActivity.thumb)
                    SectionLabel("语音")
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        (listOf("") + state.voices).forEach { v ->
                            AppChip(state.voiceName == v, { PlaybackEngine.setVoice(v); prefs.edit { putString("tts_voice", v) } }, v.ifBlank { "默认" })
                        }
                    }
                    AppOutlineButton("试听", { PlaybackEngine.preview(poem.value?.lines()?.firstOrNull() ?: "") })
                    SettingSwitch("与其他应用混音", mixOthers.value) {
                        persist(mixOthers, it) { putBoolean("mix_others", it) }
                        // The mixing switch is saved and then handed to the engine at once.
                        PlaybackEngine.setMixWithOtherApps(it)
                    }
                    Text("语音引擎：${state.engineLabel.ifBlank { "系统默认" }}", color = Muted)
                    // Asks the engine to check again for speech engine changes.
                    AppTextLink("重新检测", { PlaybackEngine.refreshIfNeeded(ctx) })
                    RowDivider()
                    SectionLabel("背景音乐：${BgmPlayer.label(bgmChoice)}")
                    // The picker gives null when cancelled, and then nothing changes.
                    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                        if (uri != null) BgmPlayer.setLocal(ctx, uri)
                    }
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(Space.sm)) {
                        AppChip(bgmChoice is BgmPlayer.Choice.Off, { BgmPlayer.setOff() }, "关闭")
                        // A built-in track chip is selected when trackOf maps the current choice
                        // to that track.
                        BgmPlayer.tracks.forEach { t -> AppChip(BgmPlayer.trackOf(bgmChoice) == t, { BgmPlayer.setBuiltin(t.id) }, t.label) }
                        AppChip(bgmChoice is BgmPlayer.Choice.Local, { pickAudio.launch(arrayOf("audio/*")) }, "本地音乐")
                    }
                    // Initialised once from the player, so the slider moves over the default 0 to
                    // 1 range without reading back.
                    val volume = remember { mutableFloatStateOf(BgmPlayer.volume) }
                    SectionLabel("音量")
                    Slider(volume.floatValue, { volume.floatValue = it; BgmPlayer.setVolume(it) }, thumb = ComposableSingletonsMainActivity.thumb)
                    RowDivider()
                    AppTextLink("关于", { settingsMode.value = "about" })
                }
                "about" -> Overlay("关于", "", { settingsMode.value = "settings" }, scroll = false) {
                    // The about page is an HTML asset loaded into a WebView with the app's own
                    // client.
                    AndroidView({ c ->
                        WebView(c).apply {
                            webViewClient = AssetHtmlWebViewClient()
                            loadUrl("file:///android_asset/about.html")
                        }
                    }, Modifier.fillMaxSize())
                }
                "data" -> Overlay("数据", "同步与导入诗词", back) {
                    // These states live inside the overlay, so they reset each time it is opened.
                    val localCount = remember { mutableIntStateOf(0) }
                    val total = remember { mutableIntStateOf(0) }
                    val message = remember { mutableStateOf("") }
                    val busy = remember { mutableStateOf(false) }
                    val pendingImport = remember { mutableStateOf<Uri?>(null) }
                    // Counts reload on opening and again after each sync or import bumps the
                    // epoch.
                    LaunchedEffect(syncEpoch.intValue) {
                        localCount.intValue = loadLocalCount(dao)
                        total.intValue = loadTotal(dao)
                    }
                    Text("本地诗词 ${localCount.intValue} 首 · 共 ${total.intValue} 首", color = Ink)
                    val last = SyncClient.lastSyncAt(ctx)
                    // A stored time of 0 or less shows as never synced.
                    Text("上次同步：${if (last > 0) fmtTime(last) else "从未"} · 数据版本 ${SyncClient.knownVersion(ctx)}", color = Muted)
                    AppButton(if (busy.value) "同步中…" else "同步", {
                        // busy disables the button and changes its label until the coroutine ends,
                        // success or failure.
                        busy.value = true
                        scope.launch {
                            message.value = try {
                                // Metadata is fetched first, then the three pulls and the
                                // taxonomy. markSynced with the fetched version is reached only if
                                // all of them succeed, because any exception jumps to the catch.
                                val meta = SyncClient.fetchMeta(ctx, SyncClient.knownVersion(ctx))
                                val results = listOf(SyncClient.pullPoems(ctx, dao), SyncClient.pullText(ctx, dao), SyncClient.pullPron(ctx, dao))
                                val taxonomy = SyncClient.pullTaxonomy(ctx)
                                SyncClient.markSynced(ctx, meta.version)
                                // The new schema and the epoch bump drive the rebuild effect and
                                // the count reload.
                                schema.value = taxonomy.schema
                                syncEpoch.intValue++
                                if (results.none { it.changed }) "已是最新"
                                else "更新 ${results.sumOf { it.upserted }} 首，删除 ${results.sumOf { it.deleted }} 首"
                            } catch (e: Exception) {
                                // A failure shows its message, or the exception's text when it has
                                // none.
                                e.message ?: e.toString()
                            }
                            // Reached after both success and failure.
                            busy.value = false
                        }
                    }, enabled = !busy.value)
                    // The chosen file is held until the confirm dialog accepts or dismisses it;
                    // cancelling the picker stores null and no dialog shows.
                    val pickZip = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? -> pendingImport.value = uri }
                    AppOutlineButton("导入数据包", { pickZip.launch(arrayOf("application/zip")) })
                    if (message.value.isNotBlank()) Text(message.value, color = Ink)
                    pendingImport.value?.let { uri ->
                        ConfirmDialog("导入数据包", "导入会替换全部本地诗词。", "导入", onConfirm = {
                            pendingImport.value = null
                            scope.launch {
                                message.value = try {
                                    // A successful import bumps the epoch like a sync, so schema,
                                    // index and shown poems reload.
                                    val r = DataPackageImporter.import(ctx, dao, uri)
                                    syncEpoch.intValue++
                                    "已导入 ${r.count} 首"
                                } catch (e: Exception) {
                                    e.message ?: e.toString()
                                }
                            }
                        }, onDismiss = { pendingImport.value = null })
                    }
                }
                else -> MainScreen(
                    mode, settingsMode, linkedMode, poem, readPoem, playKey, favIds, lookMode, listItems, readList, readIndex,
                    showPinyin.value, bold.value, follow.value,
                    if (lyricColorMode.value == "custom") lyricCustomColor.value else palette.accent,
                    onToggleFav = { id ->
                        val next = if (id in favIds.value) favIds.value - id else favIds.value + id
                        persist(favIds, next) { putString("fav_ids", next.joinToString(",")) }
                    },
                    onPlay = { p -> if (state.currentPoemId == p.id) PlaybackEngine.toggle() else playKey.intValue++ },
                    onAnother = {
                        scope.launch {
                            // In listen mode while playing, the poem steps on. Listen mode with
                            // changed filters, or not playing, picks afresh. Read mode picks by
                            // its own rules, with changed filters checked first.
                            when {
                                mode.value == "listen" && state.playing -> {
                                    // The id is kept to tell whether advancePoem changed the poem.
                                    val before = poem.value?.id
                                    advancePoem(linkedMode, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion, filtersDirty, playKey)
                                    // Only a real change plays: the list is dropped so playPoem
                                    // follows the bag, then playKey is bumped.
                                    if (poem.value?.id != before) { playList.value = null; playKey.intValue++ }
                                }
                                mode.value == "listen" && filtersDirty.value ->
                                    pickPoemAfterFilterChange(linkedMode, poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, playList, filtersDirty)
                                mode.value == "listen" ->
                                    pickNextPoem(linkedMode, poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, playList, filtersDirty)
                                // Unlinked read mode with changed filters picks a plain random
                                // poem into readPoem.
                                filtersDirty.value && !linkedMode.value ->
                                    pickPlainRandomPoem(filterIndex, filterState, favOnly, favIds, readPoem, filtersDirty)
                                // Linked read mode with changed filters refreshes poem from the
                                // bag.
                                filtersDirty.value ->
                                    refreshPoemFromBag(poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, filtersDirty)
                                else -> showReadPoem(linkedMode, filterIndex, filterState, favOnly, favIds, readPoem, filtersDirty, lookMode, readList, readIndex, bag, dao, bagMutex, prefs, schema, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion)
                            }
                        }
                    },
                    onList = {
                        scope.launch {
                            // The list is loaded from the bag state into listItems, and lookMode
                            // is set there.
                            loadListAndSetMode(bag, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion, listItems, lookMode)
                        }
                    },
                    onOpen = ::openPoem,
                    onMode = { m -> mode.value = m; prefs.edit { putString("mode", m) } },
                    onLinked = { on -> persist(linkedMode, on) { putBoolean("linked_mode", on) } },
                )
            }
        }
    }
}

/** A full-screen overlay: a back link, a header, then its content. */
@Composable
private fun Overlay(title: String, subtitle: String, onBack: () -> Unit, scroll: Boolean = true, content: @Composable ColumnScope.() -> Unit) {
    // Overlays share this frame; the overlays holding a LazyColumn pass scroll as false, because a
    // lazy list inside a vertical scroll of the same direction is not allowed in Compose.
    Column(Modifier.fillMaxSize().padding(horizontal = Size.screenPadding, vertical = Space.md)) {
        BackLink(onBack)
        ScreenHeader(title, subtitle)
        Spacer(Modifier.height(Space.md))
        Column(
            (if (scroll) Modifier.verticalScroll(rememberScrollState()) else Modifier).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Space.sm),
            content = content,
        )
    }
}

@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, and the switch itself calls the same handler.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Ink, modifier = Modifier.weight(1f))
        AppSwitch(checked, onChange)
    }
}

/** The main screen: the shown poem to listen to or to read, its controls, or the read list. */
@Composable
private fun ColumnScope.MainScreen(
    mode: MutableState<String>,
    settingsMode: MutableState<String>,
    linkedMode: MutableState<Boolean>,
    poem: MutableState<PoemEntity?>,
    readPoem: MutableState<PoemEntity?>,
    playKey: MutableIntState,
    favIds: MutableState<Set<Int>>,
    lookMode: MutableState<String>,
    listItems: MutableState<List<PoemEntity>>,
    readList: MutableState<List<PoemEntity>>,
    readIndex: MutableIntState,
    showPinyin: Boolean,
    bold: Boolean,
    follow: Boolean,
    lyricColor: Color,
    onToggleFav: (Int) -> Unit,
    onPlay: (PoemEntity) -> Unit,
    onAnother: () -> Unit,
    onList: () -> Unit,
    onOpen: (PoemEntity, List<PoemEntity>) -> Unit,
    onMode: (String) -> Unit,
    onLinked: (Boolean) -> Unit,
) {
    // MainScreen reads the engine state on its own for the highlight, buttons, error and timer.
    val state by PlaybackEngine.state.collectAsState()
    val listen = mode.value == "listen"
    // Back from the system's speech settings, the engine is checked again.
    val ctx = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each resume asks the engine to check again.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) PlaybackEngine.refreshIfNeeded(ctx)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LyricsObserverDisposable(lifecycleOwner, observer)
    }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Space.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppChip(listen, { onMode("listen") }, "听")
        Spacer(Modifier.padding(2.dp))
        AppChip(!listen, { onMode("read") }, "读")
        // Each link opens its overlay by name; App's when chooses what shows.
        for ((label, target) in listOf("筛选" to "filter", "搜索" to "search", "收藏" to "favorites", "历史" to "history", "设置" to "settings", "数据" to "data")) {
            AppTextLink(label, { settingsMode.value = target })
        }
    }
    RowDivider()
    // The list view replaces the poem and the action bar, and the return skips them.
    if (!listen && lookMode.value == "list") {
        val items = listItems.value
        Row(Modifier.padding(horizontal = Size.screenPadding), verticalAlignment = Alignment.CenterVertically) {
            Text("共 ${items.size} 首", color = Muted, modifier = Modifier.weight(1f))
            AppTextLink("单首", { lookMode.value = "single" })
        }
        // Rebuilt when the items change; a row opens its poem with the whole list as its context.
        val row = remember(items) { ListItemContent(items) { p -> onOpen(p, items) } }
        LazyColumn(Modifier.weight(1f).padding(horizontal = Size.screenPadding)) {
            // The row class is called from a composable lambda, which passes it the composer.
            items(items.size, key = ListItemKey({ it.id }, items), contentType = ListItemContentType(ListItemsNullKey, items)) {
                row(this, it)
            }
        }
        return
    }
    // Listen mode and linked read mode show the shared poem, and unlinked read mode shows its own.
    val shown = if (listen || linkedMode.value) poem.value else readPoem.value
    Column(Modifier.weight(1f).fillMaxWidth()) {
        if (shown == null) {
            Column(Modifier.padding(horizontal = Size.screenPadding)) { EmptyState("没有符合筛选的诗词") }
        } else {
            Column(Modifier.padding(horizontal = Size.screenPadding, vertical = Space.sm)) {
                // The title's font size depends on its length.
                Text(shown.title, color = Ink, fontSize = titleFontSize(shown.title.length), fontWeight = FontWeight.SemiBold, fontFamily = LocalAppFontFamily.current)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(metaLine(shown.dynasty, shown.author), color = Muted, modifier = Modifier.weight(1f))
                    AppTextLink(if (shown.id in favIds.value) "已收藏" else "加入收藏", { onToggleFav(shown.id) })
                    if (!listen) {
                        val clipboard = LocalClipboardManager.current
                        TextButton({
                            // Copies title, meta line and body, each separated by a newline.
                            clipboard.setText(AnnotatedString(shown.title + "\n" + metaLine(shown.dynasty, shown.author) + "\n" + shown.text))
                        }) { ComposableSingletonsMainActivity.copyIcon(); Text("复制", color = Ink) }
                    }
                }
            }
            // The lyric colour replaces the accent only within the poem body.
            CompositionLocalProvider(LocalPalette provides LocalPalette.current.copy(accent = lyricColor)) {
                PoemBody(
                    poemId = shown.id,
                    sessionKey = playKey.intValue,
                    lines = shown.lines(),
                    pinyin = displayPinyin(shown, AssetStore.pinyin[shown.id]),
                    showPinyin = showPinyin,
                    fontBold = bold,
                    highlight = if (listen) highlightLine(shown.id, state.currentPoemId, state.currentLine) else -1,
                    follow = follow,
                    active = listen && state.playing,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
    ActionBar {
        if (listen) {
            // A blank error is hidden.
            state.error?.takeIf { it.isNotBlank() }?.let { Text(it, color = Accent, fontSize = Type.caption) }
            if (state.engineLabel.isNotBlank()) Text("语音引擎：${state.engineLabel}", color = Muted, fontSize = Type.caption)
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                // Previous and next call the engine's callbacks; while a callback is null, the
                // link does nothing.
                AppTextLink("上一首", { PlaybackEngine.onRequestPrev?.invoke() })
                // Play is disabled when no poem is shown; onPlay toggles pause only for the poem
                // the engine already has.
                AppButton(if (state.playing) "暂停" else "播放", { shown?.let(onPlay) }, enabled = shown != null)
                TextButton({ PlaybackEngine.stop() }) { ComposableSingletonsMainActivity.stopIcon(); Text("结束", color = Ink) }
                AppTextLink("下一首", { PlaybackEngine.onRequestNext?.invoke() })
            }
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                AppChip(state.loop, { PlaybackEngine.setLoop(!state.loop) }, "单首循环")
                // The timer chip cycles through SleepChoices: 30 gives 60, and 60 wraps to 0,
                // which turns it off. A value not in the list gives index 0, so the next value is
                // also 0.
                val sleepNext = SleepChoices[(SleepChoices.indexOf(state.sleepMinutes) + 1) % SleepChoices.size]
                AppChip(state.sleepMinutes > 0, { PlaybackEngine.setSleepTimer(sleepNext) }, if (state.sleepMinutes > 0) "定时 ${state.sleepMinutes} 分" else "定时关闭")
                AppTextLink("换一首", onAnother)
            }
        } else {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Space.xs)) {
                // Stepping appears only for an unlinked read list that is not empty.
                if (readList.value.isNotEmpty() && !linkedMode.value) {
                    for ((label, step) in listOf("上一首" to -1, "下一首" to 1)) {
                        val to = readIndex.intValue + step
                        // Each link is enabled only when the target index exists, so it never
                        // reads past either end.
                        AppTextLink(label, { readIndex.intValue = to; readPoem.value = readList.value[to] }, enabled = to in readList.value.indices)
                    }
                }
                AppTextLink("换一首", onAnother)
                AppTextLink("列表", onList)
                // The chip saves the flipped linked setting through onLinked.
                AppChip(linkedMode.value, { onLinked(!linkedMode.value) }, "与朗读同步")
            }
        }
    }
}
