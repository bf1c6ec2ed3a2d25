/*
 * Repositions the linked shuffle bag onto a chosen poem and resets the reading view. ensureBag
 * runs first with the same bag mutex that roll receives, so seek acts on a built bag. The bag's
 * resulting index is then mirrored into bagPos.
 */
package com.galmeto.app

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemEntity
import kotlinx.coroutines.sync.Mutex

/**
 * Moves the shared [bag] to [current] (making sure the bag is built first), then drops any read
 * sequence and goes back to the single-poem look mode.
 */
internal suspend fun seekToPoem(
    bag: ShuffleBag,
    current: PoemEntity,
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
    readList: MutableState<List<PoemEntity>>,
    readIndex: MutableIntState,
    lookMode: MutableState<String>,
) {
    ensureBag(
        bagMutex, bag, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady,
        bagSize, poem, bagPos, bagVersion,
    )
    // Only the id is used to locate the poem inside the bag.
    bag.seek(current.id)
    // A negative index, such as -1, is not copied, so bagPos keeps its earlier value when the seek
    // leaves bag.index below zero.
    if (bag.index >= 0) bagPos.intValue = bag.index
    // Setting readIndex to -1 together with the empty list leaves no position pointing into a
    // cleared sequence.
    readList.value = emptyList(); readIndex.intValue = -1; lookMode.value = "single" // back to a single poem
}
