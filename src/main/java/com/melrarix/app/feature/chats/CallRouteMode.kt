/*
 * Offers two call route choices, Auto and TorBeta; declaration order sets each ordinal.
 */
package com.melrarix.app.feature.chats

enum class CallRouteMode {
    Auto,
    TorBeta
}
