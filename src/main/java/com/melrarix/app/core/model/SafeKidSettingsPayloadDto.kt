/*
 * Pairs an optional settings object with an optional updatedAt string, both null when omitted.
 */
package com.melrarix.app.core.model

data class SafeKidSettingsPayloadDto(
    val settings: SafeKidSettingsDto? = null,
    val updatedAt: String? = null,
)
