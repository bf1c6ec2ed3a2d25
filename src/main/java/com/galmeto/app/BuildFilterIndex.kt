/*
 * Loads every poem and indexes it under the schema held in state at call time.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState
import com.galmeto.app.data.FilterIndex
import com.galmeto.app.data.FilterSchema
import com.galmeto.app.data.PoemDao

// Build the FilterIndex over the full corpus using the current schema.
suspend fun buildFilterIndex(dao: PoemDao, schemaState: MutableState<FilterSchema>): FilterIndex {
    val all = dao.all()
    // The schema is read once, so a later schema change needs a newly built index.
    return FilterIndex.build(all, schemaState.value)
}
