/*
 * Holds three consent flags, each false unless the response sets it.
 */
package com.melrarix.app.core.model

data class FeedConsentResponseDto(
    val termsAccepted: Boolean = false,
    val feedPersonalizationDisabled: Boolean = false,
    val adsPersonalizationDisabled: Boolean = false
)
