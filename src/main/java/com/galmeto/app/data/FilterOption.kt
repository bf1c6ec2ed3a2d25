/*
 * One option of a filter dimension: the tag value stored in a poem's tags and its display label.
 */
package com.galmeto.app.data

data class FilterOption(val value: String, val label: String)
