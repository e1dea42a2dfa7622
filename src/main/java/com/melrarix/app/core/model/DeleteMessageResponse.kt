/*
 * Pairs a nullable ok flag with a nullable message id.
 */
package com.melrarix.app.core.model

data class DeleteMessageResponse(
    val ok: Boolean? = null,
    val messageId: Int? = null
)
