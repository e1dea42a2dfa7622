/*
 * Send result whose id and creation time are null when absent.
 */
package com.melrarix.app.core.model

data class AnonSendMessageResponse(
    val id: Int? = null,
    val createdAt: String? = null,
)
