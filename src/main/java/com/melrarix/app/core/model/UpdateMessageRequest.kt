package com.melrarix.app.core.model

/**
 * The edited text; the message is named by the route.
 */
data class UpdateMessageRequest(
    val content: String,
)
