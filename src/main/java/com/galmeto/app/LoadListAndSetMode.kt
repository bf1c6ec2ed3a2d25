/*
 * Fills the poem list and switches the screen into list mode. Every piece of filter, favourite,
 * bag and poem state is passed straight through to loadList, and the poems it returns become
 * listItems.
 */
package com.galmeto.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemEntity

import kotlinx.coroutines.sync.Mutex

suspend fun loadListAndSetMode(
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
    listItems: MutableState<List<PoemEntity>>,
    lookMode: MutableState<String>,
) {
    listItems.value = loadList(bag, bagMutex, prefs, filterIndex, schema, filterState, favOnly, favIds, syncEpoch, bagReady, bagSize, poem, bagPos, bagVersion)
    // The mode changes only after loadList returns. List mode therefore never shows before
    // listItems holds the new poems, and if loadList throws, the mode stays as it was.
    lookMode.value = "list"
}
