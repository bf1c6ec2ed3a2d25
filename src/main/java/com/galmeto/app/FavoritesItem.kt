/*
 * Draws one favourites row: the poem at index is shown with its title and a dynasty/author
 * subtitle, followed by a divider.
 */
package com.galmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.galmeto.app.data.PoemEntity

@Composable
internal fun LazyItemScope.FavoritesItem(index: Int, items: List<PoemEntity>, onOpen: (PoemEntity, List<PoemEntity>) -> Unit, itemsState: MutableState<List<PoemEntity>>) {
    val poem = items[index]
    // 点击回调按 onOpen 与当前诗词缓存
    val onClick = remember(onOpen, poem) { OpenPoemAction(onOpen, poem, itemsState) }
    PoemRow(title = poem.title, meta = metaLine(poem.dynasty, poem.author), onClick = onClick)
    RowDivider()
}
