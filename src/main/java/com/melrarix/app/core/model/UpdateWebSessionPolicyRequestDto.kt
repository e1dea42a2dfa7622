/*
 * Wraps a single required inactivityDays count, with no range checked here.
 */
package com.melrarix.app.core.model

data class UpdateWebSessionPolicyRequestDto(
    val inactivityDays: Int
)
