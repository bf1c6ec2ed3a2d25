/*
 * Fixed icon sizes in dp, from sm at 16 up to xl at 24.
 */
package com.galmeto.app

import androidx.compose.ui.unit.dp

internal object IconSize {
    val sm = 16.dp
    val md = 18.dp
    val lg = 20.dp
    val xl = 24.dp
}
