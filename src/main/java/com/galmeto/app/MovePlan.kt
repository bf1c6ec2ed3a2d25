/*
 * Because MovePlan is sealed, a when over it can cover all three cases without an else.
 */
package com.galmeto.app

/**
 * What to do on a move: `Try` the given candidate ids, `Reshuffle`, or stop as `Exhausted`.
 */
sealed interface MovePlan {
    data class Try(val candidates: List<Int>) : MovePlan

    object Reshuffle : MovePlan

    object Exhausted : MovePlan
}
