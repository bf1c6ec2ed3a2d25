/*
 * The app's own icons as vector images. Each is a plain placeholder of one solid shape: stop is a
 * square, copy a tall page.
 */
package com.galmeto.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object AppIcons {
    val stop: ImageVector = icon("stop", 6f, 6f, 18f, 18f)
    val copy: ImageVector = icon("copy", 7f, 4f, 17f, 20f)

    private fun icon(name: String, left: Float, top: Float, right: Float, bottom: Float): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
            moveTo(left, top); lineTo(right, top); lineTo(right, bottom); lineTo(left, bottom); close()
        }.build()
}
