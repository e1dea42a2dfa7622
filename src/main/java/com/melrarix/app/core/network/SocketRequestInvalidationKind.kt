/*
 * Lists three request kinds: login requests, phone requests and group invites.
 */
package com.melrarix.app.core.network

enum class SocketRequestInvalidationKind {
    LOGIN_REQUESTS,
    PHONE_REQUESTS,
    GROUP_INVITES,
}
