/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.galmeto.app

internal object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? {
        return null
    }
}
