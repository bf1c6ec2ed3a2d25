/*
 * Value type that groups the bg, line, text and accent colors and compares them by value.
 */
package com.galmeto.app

import androidx.compose.ui.graphics.Color

data class Palette(val bg: Color, val line: Color, val text: Color, val accent: Color)
