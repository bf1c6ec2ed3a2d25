/*
 * Carries a seed's version, poem count and export-time string.
 */
package com.galmeto.app.data

data class SeedMeta(
    val version: Long,
    val poems: Int,
    val exportedAt: String,
)
