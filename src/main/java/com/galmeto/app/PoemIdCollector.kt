/*
 * Consumes a stream of poem ids, loads each new poem on the IO dispatcher and writes it into
 * shared Compose state, also syncing an open history detail view to it.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class PoemIdCollector(
    private val poemState: MutableState<PoemEntity?>,
    private val dao: PoemDao,
    private val playingSessionState: MutableState<Boolean>,
    private val settingsModeState: MutableState<String>,
    private val detailFromState: MutableState<String>,
    private val histDetailState: MutableState<PoemEntity?>,
    private val histListState: MutableState<List<PoemEntity>>,
    private val histIndexState: MutableIntState
) : FlowCollector<Int?> {
    override suspend fun emit(value: Int?) {
        // A null id changes nothing, so the previous poem stays shown.
        if (value == null) return
        // Already the current poem — don't refetch or reset.
        if (poemState.value?.id == value) return
        // An id the dao can't find ends here, so no state is touched.
        val p = withContext(Dispatchers.IO) { dao.byId(value) } ?: return
        poemState.value = p
        // A listening session is starting — reveal it.
        playingSessionState.value = true
        // If a history detail view is open, keep it pointed at the poem
        // that's now playing.
        if (settingsModeState.value == "detail" && detailFromState.value == "history") {
            histDetailState.value = p
            val i = histListState.value.indexOfFirst { it.id == p.id }
            // A poem missing from the history list still becomes the detail, but the index keeps
            // its old value.
            if (i >= 0) histIndexState.intValue = i
        }
    }
}
