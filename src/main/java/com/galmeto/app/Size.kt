/*
 * Holds fixed dp sizes for the UI. Every button height variant shares the single 46dp value.
 */
package com.galmeto.app

import androidx.compose.ui.unit.dp

// 按鈕高度：全站單一值
object Size {
    val buttonHeight = 46.dp
    val buttonHeightLarge = buttonHeight
    val buttonHeightSmall = buttonHeight
    val buttonHeightBar = buttonHeight
    // 圓角
    val radius = 14.dp
    val radiusSmall = 12.dp
    // 主畫面統一邊距
    val screenPadding = 24.dp
    // chip 高度
    val chipHeight = 32.dp
}
