/*
 * Click handler for one history row that opens the tapped poem along with the ordered poem list.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState
import com.galmeto.app.data.PoemEntity

internal class HistoryPoemClick(
    private val entity: PoemEntity?,
    private val onOpenListen: (PoemEntity, List<PoemEntity>) -> Unit,
    private val ordered: List<PoemEntity>,
    private val onOpenRead: (PoemEntity, List<PoemEntity>) -> Unit,
    private val mode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (entity == null) return
        // Mode is read when the click happens, and any value other than "listen" opens the
        // read screen.
        if (mode.value == "listen") onOpenListen(entity, ordered) else onOpenRead(entity, ordered)
    }
}
