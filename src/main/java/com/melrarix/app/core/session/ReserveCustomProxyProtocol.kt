/*
 * Lists the two protocols a custom proxy configuration can use.
 */
package com.melrarix.app.core.session

enum class ReserveCustomProxyProtocol {
    HTTPS_CONNECT,
    SOCKS5,
}
