package com.galmeto.app

/**
 * offset：目標捲動位置；
 * jump：是否直接跳轉，而非平滑捲動。
 */
data class ScrollPlan(val offset: Int, val jump: Boolean)
