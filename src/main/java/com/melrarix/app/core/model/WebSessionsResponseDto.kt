/*
 * Repeats WebSessionPolicyResponseDto's two fields and defaults, and adds a sessions list that
 * defaults to empty.
 */
package com.melrarix.app.core.model

data class WebSessionsResponseDto(
    val inactivityDays: Int = 3,
    val optionsDays: List<Int> = emptyList(),
    val sessions: List<WebBrowserSessionDto> = emptyList(),
)
