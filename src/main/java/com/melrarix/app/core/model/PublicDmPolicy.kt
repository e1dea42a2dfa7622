/*
 * Describes who may send public direct messages and at what heart price.
 */
package com.melrarix.app.core.model

data class PublicDmPolicy(
    val mode: PublicDmPolicyMode = PublicDmPolicyMode.ALLOW_ALL,
    val priceHearts: Int = 0,
) {
    /**
     * Holds only for a paid mode with a positive price, so PAID_EVERY_MESSAGE with priceHearts 0
     * is treated as free.
     */
    val requiresPaidPreChat: Boolean
        get() = mode != PublicDmPolicyMode.ALLOW_ALL && priceHearts > 0
}
