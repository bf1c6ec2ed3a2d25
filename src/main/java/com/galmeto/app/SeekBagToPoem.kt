/*
 * Aligns the shuffle bag with a poem that is already chosen, records the position where it was
 * found, and bumps the play key.
 */
package com.galmeto.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemEntity

import kotlinx.coroutines.sync.Mutex

suspend fun seekBagToPoem(
    bag: ShuffleBag,
    current: PoemEntity,
    mutex: Mutex,
    preferences: SharedPreferences,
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
    playKey: MutableIntState,
) {
    // Make sure the bag is built before seeking within it.
    ensureBag(mutex, bag, preferences, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion)
    // Seat the bag on the current poem; the position is only recorded when it was found.
    bag.seek(current.id)
    // A negative index means the id was not in the bag, and in that case bagPos keeps its previous
    // value.
    if (bag.index >= 0) {
        bagPos.intValue = bag.index
    }
    // The play key is incremented on every call, whether or not the seek found the poem; for
    // example, 4 becomes 5.
    playKey.intValue = playKey.intValue + 1
}
