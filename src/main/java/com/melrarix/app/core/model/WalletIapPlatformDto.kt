/*
 * Lists the two platforms that a verify request must name in its platform field.
 */
package com.melrarix.app.core.model

enum class WalletIapPlatformDto {
    APPLE_APP_STORE,
    GOOGLE_PLAY
}
