/*
 * Reports a sync's upsert and delete counts; changed means either exceeds zero.
 */
package com.galmeto.app.data

data class SyncResult(
    val version: Long,
    val upserted: Int,
    val deleted: Int,
) {
    val changed: Boolean get() = upserted > 0 || deleted > 0
}
