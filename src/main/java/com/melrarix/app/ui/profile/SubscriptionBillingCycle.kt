/*
 * A file-private enum naming the monthly and yearly billing cycles.
 */
package com.melrarix.app.ui.profile

private enum class SubscriptionBillingCycle {
    Monthly,
    Yearly,
}
