/*
 * Holds one shared lambda that renders FeedPrototypeScreen with no arguments.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.Composable

@JvmField
val feedPrototypeScreenContent: @Composable () -> Unit = { FeedPrototypeScreen() }
