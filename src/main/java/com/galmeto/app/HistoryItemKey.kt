/*
 * Maps a list index to the key computed for the (id, timestamp) pair at that index.
 */
package com.galmeto.app

internal class HistoryItemKey(private val key: (Pair<Int, Long>) -> Any, private val items: List<Pair<Int, Long>>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
