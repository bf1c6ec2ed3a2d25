/*
 * Holds composable lambdas that are created once and reused as fixed slot content. They are a stop
 * icon and a copy icon at the xl icon size in the theme text colour, a slider thumb, an empty slot
 * and a system-default label.
 */
package com.galmeto.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivity {
    val stopIcon: @Composable () -> Unit = {
        Icon(AppIcons.stop, contentDescription = "结束", Modifier.size(IconSize.xl), tint = Theme.text)
    }
    val copyIcon: @Composable () -> Unit = {
        Icon(AppIcons.copy, contentDescription = "复制", Modifier.size(IconSize.xl), tint = Theme.text)
    }
    /**
     * The SliderState argument is ignored, so the thumb looks the same at every value: an 11 dp
     * surface-coloured circle with a 3 dp accent ring.
     */
    val thumb: @Composable (SliderState) -> Unit = {
        Box(Modifier.size(11.dp).background(Theme.surface, CircleShape).border(3.dp, Accent, CircleShape))
    }
    /**
     * Composes nothing, for slots that must be filled but should stay empty.
     */
    val emptyLambda: @Composable () -> Unit = {}
    /**
     * Font family and bold flag are read from composition locals on each composition, so the label
     * follows whatever the enclosing provider sets. The bold flag picks Bold, otherwise Normal.
     */
    val systemDefaultLabel: @Composable () -> Unit = {
        Text("系统默认", color = Ink, fontSize = Type.subtitle, fontWeight = if (LocalAppBold.current) FontWeight.Bold else FontWeight.Normal, fontFamily = LocalAppFontFamily.current)
    }
}
