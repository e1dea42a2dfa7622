/*
 * Holds a custom code check result; owned and reason default to null when omitted.
 */
package com.melrarix.app.core.model

data class ReferralCustomCodeCheckResponseDto(

    val available: Boolean,

    val owned: Boolean? = null,

    val reason: String? = null,
)
