/*
 * Classifies DM chats by trust state and orders login-request chats. Every check goes through
 * normalizedDmTrustState, so comparisons ignore case and surrounding spaces.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto
import java.time.OffsetDateTime

const val DM_TRUST_TRUSTED = "TRUSTED"

const val DM_TRUST_UNTRUSTED_BY_LOGIN = "UNTRUSTED_BY_LOGIN"

const val DM_TRUST_TRUSTED_BY_LOGIN = "TRUSTED_BY_LOGIN"

/**
 * Null or blank input gives null. For example " trusted_by_login " becomes "TRUSTED_BY_LOGIN",
 * while "  " never matches any constant.
 */
fun normalizedDmTrustState(value: String?): String? = value
    ?.trim()
    ?.uppercase()
    ?.takeIf { state -> state.isNotBlank() }

fun isLoginRequestChat(chat: GroupDto): Boolean {
    if (chat.isDm != true) return false
    val own = normalizedDmTrustState(chat.dmTrustState)
    return own == DM_TRUST_UNTRUSTED_BY_LOGIN || own == DM_TRUST_TRUSTED_BY_LOGIN
}

fun isTrustedByLogin(chat: GroupDto): Boolean {
    return normalizedDmTrustState(chat.dmTrustState) == DM_TRUST_TRUSTED_BY_LOGIN
}

fun isUntrustedByLogin(chat: GroupDto): Boolean {
    return normalizedDmTrustState(chat.dmTrustState) == DM_TRUST_UNTRUSTED_BY_LOGIN
}

/**
 * A DM is restricted when either its own state or the peer's state is untrusted by login.
 */
fun isLoginRequestMediaRestricted(chat: GroupDto): Boolean {
    if (chat.isDm != true) return false
    return normalizedDmTrustState(chat.dmTrustState) == DM_TRUST_UNTRUSTED_BY_LOGIN ||
        normalizedDmTrustState(chat.peerDmTrustState) == DM_TRUST_UNTRUSTED_BY_LOGIN
}

/**
 * Rank comes first: trusted-by-login, then chats with a reply time, then the rest. Within a rank
 * the newest last message comes first, then title order.
 */
fun sortLoginRequests(chats: List<GroupDto>): List<GroupDto> {
    return chats.sortedWith(
        compareBy<GroupDto> { chat -> loginRequestRank(chat) }
            .thenByDescending { chat -> loginRequestEpoch(chat.lastMessage?.createdAt) }
            .thenBy { chat -> chat.chatDisplayTitle() }
    )
}

private fun loginRequestRank(chat: GroupDto): Int {
    return when {
        isTrustedByLogin(chat) -> 0
        !chat.dmRepliedAt.isNullOrBlank() -> 1
        else -> 2
    }
}

/**
 * Missing or unparsable timestamps give 0, which puts those chats after dated ones in the
 * descending sort.
 */
private fun loginRequestEpoch(raw: String?): Long {
    if (raw.isNullOrBlank()) return 0L
    return runCatching {
        OffsetDateTime.parse(raw).toInstant().toEpochMilli()
    }.getOrDefault(0L)
}
