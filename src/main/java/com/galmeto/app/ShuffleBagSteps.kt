/*
 * The shuffle bag's steps that the pickers share. The bag holds the ids of the poems that match the
 * filters, shuffled; it is reshuffled when its signature (filters, favourites when they limit the
 * bag, schema version and sync epoch) changes, and its ids, position and signature are kept in the
 * "lfp" preferences so a later session goes on where this one stopped. bagReady, bagSize, bagPos
 * and bagVersion publish it to Compose. plainRandom draws without the bag.
 */
package com.galmeto.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.edit
import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val KEY_BAG_SIG = "bag_sig"
private const val KEY_BAG_IDS = "bag_ids"
private const val KEY_BAG_INDEX = "bag_index"

/** A random poem among those matching the filters and favourites; null when none does. */
fun plainRandom(
    filterIndex: MutableState<FilterIndex?>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
): PoemEntity? = filterIndex.value?.random(filterState.value, favOnly.value, favIds.value)

private fun bagSignature(
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
): String {
    val filters = filterState.value.entries.sortedBy { it.key }
        .joinToString(";") { (k, v) -> k + "=" + v.sorted().joinToString(",") }
    val favs = if (favOnly.value) favIds.value.sorted().joinToString(",") else "-"
    return "v${schema.value.version}|e${syncEpoch.intValue}|$filters|$favs"
}

/**
 * Builds the bag when its signature changed, or takes back the one saved under the same signature.
 * With [first], a rebuilt bag starts at that id when it matches. False while there is no index.
 */
private fun ensureBagLocked(
    bag: ShuffleBag,
    prefs: SharedPreferences,
    filterIndex: MutableState<FilterIndex?>,
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
    first: Int? = null,
): Boolean {
    val index = filterIndex.value ?: return false
    val sig = bagSignature(schema, filterState, favOnly, favIds, syncEpoch)
    if (bag.signature.isEmpty() && prefs.getString(KEY_BAG_SIG, null) == sig) {
        val saved = prefs.getString(KEY_BAG_IDS, "").orEmpty().split(",").mapNotNull { it.toIntOrNull() }
        bag.restore(sig, saved, prefs.getInt(KEY_BAG_INDEX, -1))
    }
    if (bag.signature != sig) {
        val all = index.ids(filterState.value, favOnly.value, favIds.value)
        if (first != null && first in all) bag.restore(sig, listOf(first) + (all - first).shuffled(), 0)
        else bag.ensure(sig, all)
        bagVersion.intValue++
    }
    bagReady.value = true
    bagSize.intValue = bag.ids.size
    bagPos.intValue = bag.index
    prefs.edit {
        putString(KEY_BAG_SIG, bag.signature)
        putString(KEY_BAG_IDS, bag.ids.joinToString(","))
        putInt(KEY_BAG_INDEX, bag.index)
    }
    return true
}

/** Makes sure the bag matches the current filters before it is read or seeked. */
suspend fun ensureBag(
    bagMutex: Mutex,
    bag: ShuffleBag,
    prefs: SharedPreferences,
    filterIndex: MutableState<FilterIndex?>,
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    poem: MutableState<PoemEntity?>,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
) {
    bagMutex.withLock {
        ensureBagLocked(bag, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion)
    }
}

/**
 * Steps the bag forward or back and returns the poem there. With [insertCleanAfterCurrent], a bag
 * rebuilt for changed filters starts at the shown poem, so the step lands on a fresh one after it.
 */
suspend fun stepBag(
    poem: MutableState<PoemEntity?>,
    bag: ShuffleBag,
    dao: PoemDao,
    bagMutex: Mutex,
    prefs: SharedPreferences,
    filterIndex: MutableState<FilterIndex?>,
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
    forward: Boolean = true,
    insertCleanAfterCurrent: Boolean = false,
): PoemEntity? {
    val id = bagMutex.withLock {
        val first = if (insertCleanAfterCurrent) poem.value?.id else null
        if (!ensureBagLocked(bag, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion, first)) return null
        val next = if (forward) bag.next() else bag.prev()
        bagPos.intValue = bag.index
        prefs.edit { putString(KEY_BAG_IDS, bag.ids.joinToString(",")).putInt(KEY_BAG_INDEX, bag.index) }
        next
    } ?: return null
    return filterIndex.value?.poem(id) ?: dao.byId(id)
}

/** One step forward in linked mode; a pick after a filter change starts the new bag at the shown poem. */
suspend fun roll(
    bag: ShuffleBag,
    dao: PoemDao,
    bagMutex: Mutex,
    prefs: SharedPreferences,
    filterIndex: MutableState<FilterIndex?>,
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    poem: MutableState<PoemEntity?>,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
    filtersDirty: MutableState<Boolean>,
): PoemEntity? = stepBag(
    poem, bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch,
    bagReady, bagSize, bagPos, bagVersion, forward = true, insertCleanAfterCurrent = filtersDirty.value,
)

/** The poems of the current bag, in weight order. */
suspend fun loadList(
    bag: ShuffleBag,
    bagMutex: Mutex,
    prefs: SharedPreferences,
    filterIndex: MutableState<FilterIndex?>,
    schema: MutableState<FilterSchema>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    poem: MutableState<PoemEntity?>,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
): List<PoemEntity> {
    val ids = bagMutex.withLock {
        ensureBagLocked(bag, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, bagPos, bagVersion)
        bag.ids
    }
    return filterIndex.value?.rowsFor(ids).orEmpty().sortedWith(WeightComparator())
}
