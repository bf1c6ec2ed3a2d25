/*
 * Draws a random poem from the filter index, the current filter selections and the favourites
 * through plainRandom, then stores it as the read-view poem.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.PoemEntity

/**
 * Picks a random poem matching the current filters for the read view,
 * without touching the shuffle bag, and clears the dirty-filters flag.
 */
suspend fun pickPlainRandomPoem(
    filterIndex: MutableState<FilterIndex?>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    readPoem: MutableState<PoemEntity?>,
    filtersDirty: MutableState<Boolean>,
) {
    // The store and the flag reset both run on every call, with no check on the drawn value.
    readPoem.value = plainRandom(filterIndex, filterState, favOnly, favIds)
    filtersDirty.value = false
}
