/*
 * Pairs a store product id and heart count with its billing details.
 */
package com.melrarix.app.core.wallet

import com.android.billingclient.api.ProductDetails

data class WalletPurchaseProduct(
    val productId: String,
    val hearts: Int,
    val productDetails: ProductDetails,
) {
    /**
     * Shows a dash when the details carry no one-time purchase offer.
     */
    val priceText: String
        get() = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: "—"
}
