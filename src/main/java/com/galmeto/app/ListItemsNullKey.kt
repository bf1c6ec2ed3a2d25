/*
 * Ignores its argument and always returns null.
 */
package com.galmeto.app

internal object ListItemsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
