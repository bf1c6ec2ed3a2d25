/*
 * Collects the app's font sizes as shared sp constants so every Compose screen draws text from one
 * scale.
 */
package com.galmeto.app

import androidx.compose.ui.unit.sp

/**
 * Typography sizes.
 *
 * Type scale: 26 / 20 / 17 / 15. Line-height 1.7.
 */
object Type {
    val screenTitle = 26.sp
    val subtitle = 14.sp
    val section = 13.sp
    val body = 20.sp
    val bodyLineHeight = 34.sp      // 1.7 × body
    val rowTitle = 17.sp
    val button = 15.sp
    val caption = 12.sp
}
