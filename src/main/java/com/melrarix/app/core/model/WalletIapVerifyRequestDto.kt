/*
 * Only the platform is required; the transaction, format, token, product and package fields all
 * default to null, so the caller fills in whichever ones apply.
 */
package com.melrarix.app.core.model

data class WalletIapVerifyRequestDto(
    val platform: WalletIapPlatformDto,
    val signedTransaction: String? = null,
    val payloadFormat: String? = null,
    val purchaseToken: String? = null,
    val productId: String? = null,
    val packageName: String? = null
)
