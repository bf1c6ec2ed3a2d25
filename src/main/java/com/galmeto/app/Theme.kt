/*
 * Maps the current LocalPalette to named colors, so they can be read only inside composables.
 * Derived colors apply alpha to the palette's text or line color, or blend the two.
 */
package com.galmeto.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/** 統一入口：元件一律從這裡取色，透明度在這產生。 */
object Theme {
    val palette: Palette @Composable get() = LocalPalette.current

    /** 底色。 */
    val surface: Color @Composable get() = palette.surface

    /** 主體文字色。 */
    val text: Color @Composable get() = palette.text
    /** 次要文字。 */
    val textMuted: Color @Composable get() = palette.text.copy(alpha = 0.55f)
    /** 更淡的文字。 */
    val textOutline: Color @Composable get() = palette.text.copy(alpha = 0.32f)

    /** 細分隔線。 */
    val line: Color @Composable get() = palette.surfaceDim
    /** 匡線（與 line 同色）。 */
    val border: Color @Composable get() = palette.surfaceDim
    /** 比 border 明顯的匡線。 */
    val lineStrong: Color @Composable get() = lerp(palette.surfaceDim, palette.text, 0.55f)

    /** 選中底 fill = line 半透明。 */
    val selectedFill: Color @Composable get() = palette.surfaceDim.copy(alpha = 0.35f)

    /** 禁用文字。 */
    val textDisabled: Color @Composable get() = palette.text.copy(alpha = 0.30f)

    /** 強調色。 */
    val accent: Color @Composable get() = palette.accent

}
