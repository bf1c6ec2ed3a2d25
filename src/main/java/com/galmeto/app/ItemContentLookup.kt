/*
 * Adapts a per-item content-type function to index lookup, applying contentType to items[index].
 */
package com.galmeto.app

internal class ItemContentLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
