/*
 * Holds a call billing reply: outcome, heart balance and charges, per-minute rates and elapsed
 * time.
 */
package com.melrarix.app.core.model

/**
 * Each field defaults to null, so a value left unset reads as null.
 */
data class CallBillingResponseDto(
    val ok: Boolean? = null,
    val code: String? = null,
    val message: String? = null,
    val balance: Int? = null,
    val chargedHearts: Int? = null,
    val dueHearts: Int? = null,
    val requiredHearts: Int? = null,
    val ratePerMinute: Int? = null,
    val audioRatePerMinute: Int? = null,
    val cryptoRatePerMinute: Int? = null,
    val isCheapest: Boolean? = null,
    val elapsedSec: Int? = null,
    val callKind: String? = null
)
