/*
 * Converts a Dp to whole pixels at the composition's current density, rounding to the nearest
 * pixel.
 */
package com.app.ui.ui.compose.autoSizeText

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp

@Composable
fun dpToPx(dp: Dp): Int = with(LocalDensity.current) { dp.roundToPx() }
