/*
 * Holds an allow flag and a decision string, with an optional reason and three optional frame
 * counts that stay null unless set.
 */
package com.melrarix.app.core.model

data class VideoModerationPrecheckResponseDto(
    val allowed: Boolean,
    val decision: String,
    val reason: String? = null,
    val framesReceived: Int? = null,
    val framesChecked: Int? = null,
    val framesWithResult: Int? = null
)
