/*
 * Maps a list index to the key computed for the poem at that position in items.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemEntity

internal class ListItemKey(private val key: (PoemEntity) -> Any, private val items: List<PoemEntity>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
