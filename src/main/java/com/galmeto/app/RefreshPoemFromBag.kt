/*
 * Advances the shuffle bag one step through stepBag, which receives every piece of bag, filter and
 * favourite state along with the shared mutex, and then publishes the returned poem. When the step
 * yields null, neither the shown poem nor the dirty-filters flag changes.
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

/**
 * Steps the shuffle bag forward and shows the resulting poem, if any,
 * clearing the dirty-filters flag once a poem was found.
 */
suspend fun refreshPoemFromBag(
    poem: MutableState<PoemEntity?>,
    bag: ShuffleBag,
    dao: PoemDao,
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
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
    filtersDirty: MutableState<Boolean>,
) {
    // The bag state and mutex are passed through unchanged, and forward = true selects the forward
    // direction of the step.
    val entity = stepBag(
        poem,
        bag,
        dao,
        mutex,
        preferences,
        filterIndex,
        schema,
        filterState,
        favOnly,
        favIds,
        syncEpoch,
        bagReady,
        bagSize,
        bagPos,
        bagVersion,
        forward = true,
    )
    entity?.let {
        poem.value = it
        // The flag is cleared only after a poem was actually set, so a step that yields nothing
        // leaves the filters marked dirty.
        filtersDirty.value = false
    }
}
