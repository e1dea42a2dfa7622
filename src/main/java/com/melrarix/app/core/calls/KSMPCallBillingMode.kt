/*
 * The two billing modes a call can take: PAYER or FREE.
 */
package com.melrarix.app.core.calls

enum class KSMPCallBillingMode {
    PAYER,
    FREE,
}
