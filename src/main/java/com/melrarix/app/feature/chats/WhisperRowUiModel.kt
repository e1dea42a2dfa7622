/*
 * Immutable row data made of three display strings.
 */
package com.melrarix.app.feature.chats

internal data class WhisperRowUiModel(
    val title: String,
    val subtitle: String,
    val timestamp: String
)
