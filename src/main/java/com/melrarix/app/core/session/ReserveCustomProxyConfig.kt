/*
 * Custom proxy endpoint with protocol and optional credentials; complete needs non-blank host,
 * positive port.
 */
package com.melrarix.app.core.session

data class ReserveCustomProxyConfig(
    val protocol: ReserveCustomProxyProtocol,
    val host: String,
    val port: Int,
    val username: String?,
    val password: String?,
) {
    val isComplete: Boolean
        get() = host.isNotBlank() && port > 0
}
