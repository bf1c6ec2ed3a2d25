/*
 * Adapts a per-item key function to index lookup by reading items[index]; an out-of-range index
 * throws.
 */
package com.galmeto.app

internal class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
