package com.melrarix.app.ui.feed

import androidx.compose.runtime.Composable

@JvmField
val lambda_1681722399: @Composable () -> Unit = { FeedPrototypeScreen() }
