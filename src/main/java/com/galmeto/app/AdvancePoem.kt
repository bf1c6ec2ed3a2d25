/*
 * Moves playback to another poem and publishes the choice into Compose state. In Linked mode the
 * choice comes from roll, which gets the whole bag state, including filtersDirty. Otherwise it
 * comes from plainRandom, which uses only the filter and favourite state. No state is written
 * until a non-null pick exists.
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
 * Goes to the next poem. In Linked mode it rolls the shared [bag]; otherwise it does a random
 * [plainRandom] pick. A pick clears the filters-changed flag. If the pick is the poem already
 * showing, [playKey] is bumped so it plays again; otherwise it becomes the current [poem].
 */
internal suspend fun advancePoem(
    linkedMode: MutableState<Boolean>,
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
    playKey: MutableIntState,
) {
    // Linked mode is read once here, so toggling it while roll is suspended does not switch
    // branches partway through.
    val picked = if (linkedMode.value) {
        roll(
            bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch,
            bagReady, bagSize, poem, bagPos, bagVersion, filtersDirty,
        )
    } else {
        plainRandom(filterIndex, filterState, favOnly, favIds)
    }
    // A null pick leaves poem, playKey and filtersDirty untouched, so a pending filters-changed
    // flag stays set.
    if (picked == null) return // nothing picked
    filtersDirty.value = false
    // Sameness is by id, so picking id 7 while 7 shows increments playKey instead, and a null
    // current poem never matches.
    if (picked.id == poem.value?.id) playKey.intValue++ else poem.value = picked // a repeat pick still "plays", so re-key it
}
