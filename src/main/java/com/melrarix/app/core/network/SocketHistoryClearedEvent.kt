/*
 * Carries a group id and an optional clearedAt string, which is null when not given.
 */
package com.melrarix.app.core.network

data class SocketHistoryClearedEvent(
    val groupId: Int,
    val clearedAt: String? = null
)
