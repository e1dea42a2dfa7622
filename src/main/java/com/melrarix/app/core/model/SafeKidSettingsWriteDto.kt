/*
 * Carries only a nullable settings object, null by default, with no updatedAt field.
 */
package com.melrarix.app.core.model

data class SafeKidSettingsWriteDto(
    val settings: SafeKidSettingsDto? = null,
)
