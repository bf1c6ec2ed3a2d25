/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.galmeto.app

private object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(unused: Any?): Nothing? {
        return null
    }
}
