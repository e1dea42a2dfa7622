/*
 * Carries the three per-minute rates and the cheapest flag, all required.
 */
package com.melrarix.app.core.model

data class CallBillingStartRequest(
    val ratePerMinute: Int,
    val audioRatePerMinute: Int,
    val cryptoRatePerMinute: Int,
    val isCheapest: Boolean
)
