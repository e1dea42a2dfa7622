/*
 * Holds one corner radius in Dp for each of a message bubble's four corners.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.unit.Dp

data class MessageBubbleCornerSpec(
    val topStart: Dp,
    val topEnd: Dp,
    val bottomStart: Dp,
    val bottomEnd: Dp
)
