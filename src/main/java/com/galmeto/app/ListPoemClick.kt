/*
 * Click handler bound to one poem, which it passes to onOpen when invoked.
 */
package com.galmeto.app

import com.galmeto.app.data.PoemEntity

internal class ListPoemClick(private val onOpen: (PoemEntity) -> Unit, private val entity: PoemEntity) : () -> Unit {
    override fun invoke() {
        onOpen(entity)
    }
}
