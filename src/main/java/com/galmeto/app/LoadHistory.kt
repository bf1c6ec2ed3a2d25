/*
 * Loads history poems by passing the id list straight to the DAO's batch lookup.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

suspend fun loadHistory(dao: PoemDao, ids: List<Int>): List<PoemEntity> {
    return dao.byIds(ids)
}
