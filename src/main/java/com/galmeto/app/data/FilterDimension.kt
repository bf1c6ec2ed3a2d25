package com.galmeto.app.data

/** One filter dimension: its tag options and display settings. */
data class FilterDimension(
    val key: String,
    val label: String,
    val cardinality: String = "single",
    val strictOptions: Boolean = true,
    val order: Int = 0,
    val options: List<FilterOption> = emptyList(),
) {
    /** Number of grid rows this dimension takes (>6 options → 2, otherwise 1). */
    val rows: Int get() = if (options.size > 6) 2 else 1
}
