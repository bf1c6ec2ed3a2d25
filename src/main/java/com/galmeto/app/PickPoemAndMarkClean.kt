/*
 * Always advances through the bag via stepBag, with insertCleanAfterCurrent set to false, and
 * never checks linkedMode. On a non-null result it updates only the poem and filtersDirty.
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

suspend fun pickPoemAndMarkClean(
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
    filtersDirty: MutableState<Boolean>,
) {
    // The bag, its mutex and its counters go straight to stepBag. A null result is skipped by the
    // safe call, so no state changes when nothing matches.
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
    )?.let {
        // Unlike the two other pickers, this one leaves playList alone, so any existing play list
        // survives the new pick.
        poem.value = it
        filtersDirty.value = false
    }
}
