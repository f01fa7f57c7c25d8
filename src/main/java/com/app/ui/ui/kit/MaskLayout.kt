package com.app.ui.ui.kit

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The content with upLayer drawn over it. */
@Composable
fun maskLayout(modifier: Modifier, upLayer: @Composable () -> Unit, content: @Composable () -> Unit) {
    Box(modifier) {
        content()
        upLayer()
    }
}
