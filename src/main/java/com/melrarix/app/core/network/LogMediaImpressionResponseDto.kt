package com.melrarix.app.core.network

/**
 * Response data with an optional impressions count, null when absent.
 */
data class LogMediaImpressionResponseDto(
    val impressionsCount: Int? = null
)
