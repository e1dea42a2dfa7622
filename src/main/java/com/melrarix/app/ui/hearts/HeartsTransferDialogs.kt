/*
 * Holds small composable lambdas for the hearts dialogs: two close icons drawn the same way and
 * the hearts coin image that the paywall's balance row shows. Each one passes a null content
 * description, so screen readers skip the images themselves.
 */
package com.melrarix.app.ui.hearts

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.melrarix.app.R

/**
 * This draws the same icon as giftDialogCloseIcon, and its 8dp padding enlarges the drawn area
 * around the glyph.
 */
internal val sendDialogCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        modifier = Modifier.padding(8.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

// Hearts coin image centered in its own box
internal val heartsCoinIcon: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(R.drawable.chat_gift_hearts_coin),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
    }
}

internal val giftDialogCloseIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Close,
        contentDescription = null,
        modifier = Modifier.padding(8.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
