/*
 * Request body carrying only the emoji string for the reaction.
 */
package com.melrarix.app.core.model

data class ToggleMessageReactionRequest(
    val emoji: String,
)
