/*
 * Maps a list index to the content type computed for the poem at that position in items.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemEntity

internal class ListItemContentType(private val contentType: (PoemEntity) -> Any?, private val items: List<PoemEntity>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
