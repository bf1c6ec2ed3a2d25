/*
 * Loads favourite poems by turning the id set into a list for the DAO's batch lookup.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

suspend fun loadFavorites(dao: PoemDao, favIds: Set<Int>): List<PoemEntity> {
    return dao.byIds(favIds.toList())
}
