/*
 * Runs a literal-text poem search through the dao, with wildcard characters in the query escaped
 * first.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemDao
import com.galmeto.app.data.PoemEntity

suspend fun searchPoems(dao: PoemDao, q: String): List<PoemEntity> {
    // Escape LIKE wildcards so the query text is matched literally.
    return dao.search(escapeLike(q))
}
