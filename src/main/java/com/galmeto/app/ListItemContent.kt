/*
 * Renders one poem row in a lazy list, showing its title and dynasty/author line, followed by a
 * divider.
 */
package com.galmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.galmeto.app.data.PoemEntity

internal class ListItemContent(private val items: List<PoemEntity>, private val onOpen: (PoemEntity) -> Unit) :
    @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val poem = items[index]
        PoemRow(
            title = poem.title,
            meta = metaLine(poem.dynasty, poem.author),
            onClick = remember(onOpen, poem) { ListPoemClick(onOpen, poem) },
        )
        RowDivider()
    }
}
