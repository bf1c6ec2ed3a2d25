/*
 * Plans which queue indices to try for a forward or backward step, wrapping circularly, except
 * that shuffle mode stops at the queue's edges.
 */
package com.galmeto.app

/**
 * Plan playing a poem [step] positions from [currentIndex] in a queue of [size].
 *  - Try(order): the indices to attempt, in order.
 *  - Reshuffle: a shuffled next off the end.
 *  - Exhausted: nothing more to play.
 */
fun planMove(size: Int, currentIndex: Int, step: Int, shuffle: Boolean): MovePlan {
    if (size <= 0) return MovePlan.Exhausted
    if (shuffle && step > 0 && currentIndex == size - 1) return MovePlan.Reshuffle
    if (shuffle && step < 0 && currentIndex == 0) return MovePlan.Exhausted
    val first = when {
        // Adding size keeps the sum non-negative going back: size 5, index 0, step -1 gives 4.
        currentIndex >= 0 -> (currentIndex + step + size) % size
        step < 0 -> size - 1
        else -> 0
    }
    val order = ArrayList<Int>(size)
    var idx = first
    repeat(size) {
        order.add(idx)
        idx = (idx + step + size) % size
    }
    return MovePlan.Try(order)
}
