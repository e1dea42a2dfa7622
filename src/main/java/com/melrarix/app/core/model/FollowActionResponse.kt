/*
 * Result of a follow action: ok may be null, and following defaults to false.
 */
package com.melrarix.app.core.model

data class FollowActionResponse(
    val ok: Boolean? = null,
    val following: Boolean = false
)
