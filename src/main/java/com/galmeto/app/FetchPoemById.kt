/*
 * Looks up one poem by id through the DAO; the result is nullable, so callers must handle absence.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

suspend fun fetchPoemById(dao: PoemDao, lastId: Int): PoemEntity? {
    return dao.byId(lastId)
}
