/*
 * Immutable pair of an integer top and height, and equality compares both values.
 */
package com.galmeto.app

data class LineBox(val top: Int, val height: Int)
