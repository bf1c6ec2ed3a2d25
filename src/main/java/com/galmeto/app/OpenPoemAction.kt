/*
 * Click callback that opens one poem together with the list state's value as read at click time,
 * not when the action was created.
 */
package com.galmeto.app

import androidx.compose.runtime.MutableState

import com.galmeto.app.data.PoemEntity

internal class OpenPoemAction(private val onOpen: (PoemEntity, List<PoemEntity>) -> Unit, private val poem: PoemEntity, private val items: MutableState<List<PoemEntity>>) : () -> Unit {
    override fun invoke() {
        onOpen(poem, items.value)
    }
}
