/*
 * Value type that groups the surface, surfaceDim, text and accent colors and compares them by value.
 */
package com.galmeto.app

import androidx.compose.ui.graphics.Color

data class Palette(val surface: Color, val surfaceDim: Color, val text: Color, val accent: Color)
