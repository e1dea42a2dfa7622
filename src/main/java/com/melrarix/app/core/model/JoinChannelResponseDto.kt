/*
 * Join reply with an optional ok flag and state string, both null when absent.
 */
package com.melrarix.app.core.model

data class JoinChannelResponseDto(
    val ok: Boolean? = null,
    val state: String? = null,
)
