/*
 * Maps a list index to the content type computed for the pair at that index in items.
 */
package com.galmeto.app

internal class HistoryItemContentType(private val contentType: (Pair<Int, Long>) -> Any?, private val items: List<Pair<Int, Long>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
