/*
 * Holds ready-made composable lambdas for the comments sheet: a close icon and two button labels.
 * Each is a top-level value, so it is created once and reused.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The close string serves as the accessibility label here and as the button text below. The 8.dp
 * padding enlarges the icon's footprint.
 */
@JvmField
val commentsCloseIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Close, contentDescription = FeedL10n.close(), modifier = Modifier.padding(8.dp)) }

/**
 * The RowScope receiver fits a button's content slot.
 */
@JvmField
val commentsCloseButtonText: @Composable (RowScope.() -> Unit) = { Text(FeedL10n.close()) }

@JvmField
val commentsLoadMoreButtonText: @Composable (RowScope.() -> Unit) = { Text(FeedL10n.commentsLoadMore()) }
