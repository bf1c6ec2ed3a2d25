/*
 * Fetches poems for many ids through repeated dao queries, appending results in chunk order.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

suspend fun loadRows(dao: PoemDao, ids: List<Int>): List<PoemEntity> {
    // Query in chunks of 900 ids to keep each IN list under SQLite's bind-parameter limit.
    val out = mutableListOf<PoemEntity>()
    // An empty id list makes no query and returns an empty list.
    for (chunk in ids.chunked(900)) {
        out.addAll(dao.byIds(chunk))
    }
    return out
}
