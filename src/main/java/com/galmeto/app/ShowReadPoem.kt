/*
 * Chooses the poem for reading and writes it to one of two targets. Plain mode writes readPoem and
 * never touches the bag, the mutex or the read sequence. Linked mode writes the shared poem that
 * playback also uses. It clears readList and readIndex before the suspended roll, so they end up
 * empty even when roll returns null.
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
 * Picks a poem to read. In Plain mode a random [plainRandom] pick goes into [readPoem]. In Linked
 * mode any read sequence is dropped and the shared [bag] is rolled; the pick becomes [poem] unless it
 * already is. Either way the filters-changed flag is cleared and the look mode goes back to single.
 * Nothing more happens when [roll] returns null.
 */
internal suspend fun showReadPoem(
    linkedMode: MutableState<Boolean>,
    filterIndex: MutableState<FilterIndex?>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    readPoem: MutableState<PoemEntity?>,
    filtersDirty: MutableState<Boolean>,
    lookMode: MutableState<String>,
    readList: MutableState<List<PoemEntity>>,
    readIndex: MutableIntState,
    bag: ShuffleBag,
    dao: PoemDao,
    bagMutex: Mutex,
    prefs: SharedPreferences,
    schema: MutableState<FilterSchema>,
    syncEpoch: MutableIntState,
    bagReady: MutableState<Boolean>,
    bagSize: MutableIntState,
    poem: MutableState<PoemEntity?>,
    bagPos: MutableIntState,
    bagVersion: MutableIntState,
) {
    if (!linkedMode.value) {
        // Plain mode: a random pick, no bag.
        readPoem.value = plainRandom(filterIndex, filterState, favOnly, favIds)
        // Unlike the linked branch, a null plainRandom result is still stored, which clears
        // readPoem, and the flag and the look mode are reset anyway.
        filtersDirty.value = false; lookMode.value = "single"; return
    }
    readList.value = emptyList(); readIndex.intValue = -1 // linked reading never leaves a sequence behind
    val picked = roll(
        bag, dao, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch,
        bagReady, bagSize, poem, bagPos, bagVersion, filtersDirty,
    ) ?: return // nothing picked
    filtersDirty.value = false
    // Unlike advancePoem, a same-id pick bumps no playKey and simply skips the write.
    if (picked.id != poem.value?.id) poem.value = picked
    // Reached only after a non-null roll, so a null roll leaves lookMode as it was.
    lookMode.value = "single"
}
