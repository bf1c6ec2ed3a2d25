/*
 * Picks the next poem for the main view and publishes it. When linkedMode is on, the pick comes
 * from stepBag, which receives the shared bag, its mutex, prefs and the bag counters, with
 * insertCleanAfterCurrent set to false. Otherwise plainRandom draws from the filter index, the
 * active filters and the favourites. Shared state changes only after a poem is found.
 */
package com.galmeto.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

import kotlinx.coroutines.sync.Mutex

suspend fun pickNextPoem(
    linkedMode: MutableState<Boolean>,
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
    playList: MutableState<List<PoemEntity>?>,
    filtersDirty: MutableState<Boolean>,
) {
    // Linked mode steps through the shuffle bag; otherwise a plain random poem is picked.
    val next = if (linkedMode.value) {
        // Every bag-related state is passed as a mutable holder rather than a snapshot, and the
        // caller only applies the poem that stepBag returns.
        stepBag(
            poem = poem,
            bag = bag,
            dao = dao,
            bagMutex = bagMutex,
            prefs = prefs,
            filterIndex = filterIndex,
            schema = schema,
            filterState = filterState,
            favOnly = favOnly,
            favIds = favIds,
            syncEpoch = syncEpoch,
            bagReady = bagReady,
            bagSize = bagSize,
            bagPos = bagPos,
            bagVersion = bagVersion,
            insertCleanAfterCurrent = false,
        )
    } else {
        plainRandom(filterIndex, filterState, favOnly, favIds)
    }

    // A null pick leaves the current poem, play list and dirty flag exactly as they were. A hit
    // sets all three together, so a shown poem never sits beside a stale play list.
    if (next != null) {
        poem.value = next
        playList.value = null
        filtersDirty.value = false
    }
}
