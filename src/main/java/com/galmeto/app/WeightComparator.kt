/*
 * Orders poems by ascending weight using compareValues, for sorting poem lists.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemEntity

internal class WeightComparator : Comparator<PoemEntity> {
    override fun compare(a: PoemEntity, b: PoemEntity): Int {
        return compareValues(a.weight, b.weight)
    }
}
