/*
 * Renders one history row in a lazy list. It looks up the entry's poem, shows the title with
 * dynasty, author and listen time, and on click opens the poem within the current list's order.
 */
package com.galmeto.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galmeto.app.data.PoemEntity

internal class HistoryItemContent(
    private val items: List<Pair<Int, Long>>,
    private val current: List<Pair<Int, Long>>,
    private val onOpenListen: (PoemEntity, List<PoemEntity>) -> Unit,
    private val onOpenRead: (PoemEntity, List<PoemEntity>) -> Unit,
    private val poems: MutableState<Map<Int, PoemEntity>>,
    private val mode: MutableState<String>,
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (poemId, listenedAt) = items[index]
        val poem = poems.value[poemId]
        // Ids with no poem in the map are skipped, so ordered can be shorter than current.
        val ordered = current.mapNotNull { poems.value[it.first] }
        // Without a poem, only the time part is left in the meta line.
        val meta = listOfNotNull(poem?.let { metaLine(it.dynasty, it.author) }, fmtTime(listenedAt)).joinToString(" · ")
        PoemRow(
            title = poem?.title ?: "（已移除）",
            meta = meta,
            onClick = remember(poem, onOpenListen, ordered, onOpenRead) {
                // Mode is not a remember key, so the handler reads its latest value on each
                // click.
                HistoryPoemClick(poem, onOpenListen, ordered, onOpenRead, mode)
            },
        )
        RowDivider()
    }
}
