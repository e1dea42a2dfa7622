package com.melrarix.app.core.network

/**
 * Returns null for null, empty or whitespace-only input; otherwise the trimmed value.
 */
private fun nonBlankTokenValue(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    return trimmed.takeIf { it.isNotEmpty() }
}
