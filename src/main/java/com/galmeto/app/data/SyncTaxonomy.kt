/*
 * Pairs a version number with the FilterSchema it belongs to.
 */
package com.galmeto.app.data

data class SyncTaxonomy(
    val version: Long,
    val schema: FilterSchema,
)
