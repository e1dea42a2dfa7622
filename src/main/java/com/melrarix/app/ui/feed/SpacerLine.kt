package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

/** Empty full-width space of the given height between the sound page's sections. */
@Composable
internal fun SpacerLine(height: Dp) {
    Spacer(Modifier.fillMaxWidth().height(height))
}
