package com.app.ui.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The app's pane look: a light background with a small padding. */
fun modifierKts(modifier: Modifier): Modifier = modifier.background(Color(0xFFF2F2F2)).padding(4.dp)
