/*
 * Holds a shuffled round of ids and a cursor into it, where -1 means before the first id. ensure
 * reshuffles only when the signature changes. next walks forward and starts a new round at the
 * end. prev walks back, and restore and seek reposition the cursor.
 */
package com.galmeto.app

class ShuffleBag {
    var signature: String = ""
        private set
    var ids: List<Int> = emptyList()
        private set
    var index: Int = -1
        private set
    private var round = 0

    val canPrev: Boolean get() = index > 0

    /** 還原先前儲存的一包與目前位置。 */
    fun restore(sig: String, savedIds: List<Int>, savedIndex: Int) {
        signature = sig
        ids = savedIds
        // With an empty savedIds the range collapses to -1..-1, so the index becomes -1.
        index = savedIndex.coerceIn(-1, savedIds.size - 1)
        round = 1
    }

    /** 把 pointer 移到指定 id；找不到不動。 */
    fun seek(id: Int?) {
        if (id == null) return
        val i = ids.indexOf(id)
        if (i >= 0) index = i
    }

    /** 當 signature 改變時才重洗；相同時不打斷目前進度。 */
    fun ensure(sig: String, all: List<Int>) {
        if (sig != signature) {
            signature = sig
            ids = all.shuffled()
            index = -1
            round = 1
        }
    }

    /** 一輪用完後重洗，並避免新一輪第一首與上一首相同。 */
    private fun reshuffle() {
        if (ids.isEmpty()) return
        val last = if (index in ids.indices) ids[index] else -1
        var nxt = ids.shuffled()
        var attempts = 0
        // Retries up to 8 times so a round of three or more ids differs in order from the last
        // one.
        while (nxt == ids && ids.size > 2 && attempts < 8) { nxt = nxt.shuffled(); attempts++ }
        val mutable = nxt.toMutableList()
        // Swaps the first two ids so a round never opens with the id just played. For example,
        // [3,1,2] after 3 becomes [1,3,2].
        if (mutable.size > 1 && mutable[0] == last) {
            val t = mutable[0]; mutable[0] = mutable[1]; mutable[1] = t
        }
        ids = mutable
        index = -1
        round++
    }

    fun next(): Int? {
        if (ids.isEmpty()) return null
        // Once at the last position, next reshuffles, so a non-empty bag never returns null.
        if (index >= ids.size - 1) reshuffle()
        index++
        return ids.getOrNull(index)
    }

    /** 把位置重置到開頭，下一次 next() 取第一首。 */
    fun rewind() { index = -1 }

    fun prev(): Int? {
        if (ids.isEmpty()) return null
        // From -1, prev wraps to the last id. At 0 it stays on the first id.
        return if (index < 0) { index = ids.lastIndex; ids.getOrNull(index) }
        else if (index == 0) ids.getOrNull(0)
        else { index--; ids.getOrNull(index) }
    }

    /** 由 id 取回它在目前這包裡的位置(找不到回 -1)。 */
    fun indexOf(id: Int): Int = ids.indexOf(id)
}
