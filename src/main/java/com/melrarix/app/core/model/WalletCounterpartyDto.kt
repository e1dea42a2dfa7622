/*
 * Identifies a counterparty by a required integer id, while name, username and avatar may each be
 * null.
 */
package com.melrarix.app.core.model

data class WalletCounterpartyDto(
    val id: Int,
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null
)
