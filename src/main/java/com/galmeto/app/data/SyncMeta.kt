/*
 * Wraps a single sync version number, with no other fields.
 */
package com.galmeto.app.data

data class SyncMeta(val version: Long)
