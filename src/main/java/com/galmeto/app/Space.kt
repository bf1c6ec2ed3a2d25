/*
 * Holds the spacing scale from 4dp to 32dp in 4dp steps.
 */
package com.galmeto.app

import androidx.compose.ui.unit.dp

// 統一間距比例尺：按 4dp 階梯排版。
object Space {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp   // 與 Size.radiusSmall 同值
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
}
