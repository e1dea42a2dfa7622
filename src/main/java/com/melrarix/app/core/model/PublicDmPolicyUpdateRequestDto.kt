/*
 * Carries a DM policy change; unlike PublicDmPolicy, neither field has a default.
 */
package com.melrarix.app.core.model

data class PublicDmPolicyUpdateRequestDto(
    val mode: PublicDmPolicyMode,
    val priceHearts: Int,
)
