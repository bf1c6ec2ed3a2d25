/*
 * Does the same job as pickNextPoem, with one difference: in linked mode it calls stepBag
 * with insertCleanAfterCurrent set to true. Outside linked mode it calls plainRandom with the
 * filter index, active filters and favourites. Either way, shared state changes only when a poem
 * comes back.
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

suspend fun pickPoemAfterFilterChange(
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
        // The named arguments match pickNextPoem's one for one, apart from the final flag.
        // That keeps both pickers in step when stepBag's signature changes.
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
            insertCleanAfterCurrent = true,
        )
    } else {
        plainRandom(filterIndex, filterState, favOnly, favIds)
    }

    // When nothing matches, the function returns with no visible change. A found poem replaces the
    // current one, drops any play list and clears filtersDirty in a single pass.
    if (next != null) {
        poem.value = next
        playList.value = null
        filtersDirty.value = false
    }
}
