/*
 * Maps each transaction filter to an API string; All carries null instead of a string.
 */
package com.melrarix.app.ui.profile

internal enum class WalletTransactionsFilterUi(val apiValue: String?) {
    All(null),
    Incoming("incoming"),
    Outgoing("outgoing"),
    Subscriptions("subscriptions"),
}
