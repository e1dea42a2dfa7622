/*
 * Holds ready-made composable lambdas for the feed search screen: icons for the bar and field,
 * placeholder and button text, and spacers that pad the ends of lazy lists. Each is a top-level
 * value, created once and shared.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * This label is a fixed literal rather than a FeedL10n string like the others.
 */
@JvmField
val searchOkButtonText: @Composable (RowScope.() -> Unit) = { Text("\u041e\u043a") }

/**
 * A null contentDescription leaves the icon unlabelled for accessibility. AutoMirrored flips the
 * arrow in right-to-left layouts.
 */
@JvmField
val searchBackIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null, modifier = Modifier.padding(8.dp)) }

@JvmField
val searchPlaceholderText: @Composable () -> Unit = { Text(FeedL10n.searchPlaceholder()) }

@JvmField
val searchLeadingIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Rounded.Search, contentDescription = null) }

@JvmField
val searchTopEmptyItem: @Composable (LazyItemScope.() -> Unit) = { FeedSearchPlaceholder(FeedL10n.searchTopEmpty()) }

/**
 * Both the top-tab list and the results list use a 4.dp head spacer and a 24.dp tail spacer, kept
 * as separate values.
 */
@JvmField
val searchTopTabHeadSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(4.dp)) }

@JvmField
val searchTopTabTailSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }

@JvmField
val searchResultsHeadSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(4.dp)) }

@JvmField
val searchResultsTailSpacer: @Composable (LazyItemScope.() -> Unit) = { Spacer(Modifier.height(24.dp)) }

/**
 * The explicit SemiBold weight overrides the weight from bodyMedium.
 */
@JvmField
val searchShowAllText: @Composable () -> Unit = { Text(text = FeedL10n.searchShowAll(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium) }
