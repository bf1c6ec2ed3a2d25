/*
 * Three-way result of a move attempt: moved, empty or superseded.
 */
package com.galmeto.app

enum class MoveResult {
    MOVED,

    EMPTY,

    SUPERSEDED,
}
