/*
 * Pairs inactivityDays, which defaults to 3, with an optionsDays list that defaults to empty.
 */
package com.melrarix.app.core.model

data class WebSessionPolicyResponseDto(
    val inactivityDays: Int = 3,
    val optionsDays: List<Int> = emptyList(),
)
