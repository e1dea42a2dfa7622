/*
 * Distinguishes the built-in proxy source from a custom one.
 */
package com.melrarix.app.core.session

enum class ReserveV2ProxySource {
    MELRARIX_BUILT_IN,
    CUSTOM,
}
