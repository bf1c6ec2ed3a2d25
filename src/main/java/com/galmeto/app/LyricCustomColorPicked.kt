/*
 * Callback for a chosen Color that switches the lyric colour mode to custom, holds the colour in
 * Compose state and persists both values to preferences.
 */
package com.galmeto.app

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.edit

class LyricCustomColorPicked(private val prefs: SharedPreferences?, private val lyricColorMode: MutableState<String>, private val lyricCustomColor: MutableState<Color>) : (Color) -> Unit {
    override fun invoke(color: Color) {
        lyricColorMode.value = "custom"
        lyricCustomColor.value = color
        // The colour is saved as its packed ARGB int, and prefs must be non-null here or the call
        // throws.
        prefs!!.edit { putString("lyric_color_mode", "custom"); putInt("lyric_custom_color", color.toArgb()) }
    }
}
