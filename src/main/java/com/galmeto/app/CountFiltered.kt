/*
 * Reads the filter, favourites-only and favourite-id states at call time and passes their current
 * values to the prebuilt index to count.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState
import com.galmeto.app.data.FilterIndex

// Number of poems in the index matching the current filters and favourites setting.
fun countFiltered(
    index: FilterIndex,
    filterState: MutableState<Map<String, Set<String>>>,
    favOnlyState: MutableState<Boolean>,
    favIdsState: MutableState<Set<Int>>
): Int {
    return index.count(filterState.value, favOnlyState.value, favIdsState.value)
}
