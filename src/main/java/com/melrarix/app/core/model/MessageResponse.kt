/*
 * Holds an optional ok flag and message text, both null unless set.
 */
package com.melrarix.app.core.model

data class MessageResponse(
    val ok: Boolean? = null,
    val message: String? = null,
)
