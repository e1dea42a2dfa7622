/*
 * Links one product id string to the number of hearts that product carries.
 */
package com.melrarix.app.core.model

data class WalletIapProductDto(
    val productId: String,
    val hearts: Int
)
