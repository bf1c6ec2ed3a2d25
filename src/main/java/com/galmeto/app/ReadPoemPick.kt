/*
 * Picks a random poem for readPoem through plainRandom and marks the filters clean.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState

import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.PoemEntity

suspend fun pickReadPoem(
    filterIndex: MutableState<FilterIndex?>,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnly: MutableState<Boolean>,
    favIds: MutableState<Set<Int>>,
    readPoem: MutableState<PoemEntity?>,
    filtersDirty: MutableState<Boolean>,
) {
    // The result is stored even when it is null, so readPoem is cleared when nothing matches.
    readPoem.value = plainRandom(filterIndex, filterState, favOnly, favIds)
    filtersDirty.value = false
}
