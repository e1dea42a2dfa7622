/*
 * Holds one read-only snapshot of the chats screen: loading and refresh flags, a refresh token,
 * the chat list, three request lists and an optional error message.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupInviteRequestDto
import com.melrarix.app.core.model.PhoneContactRequestDto

/**
 * Every field has a default, so a no-argument instance is idle, empty and error-free.
 */
data class ChatsUiState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val refreshResetToken: Int = 0,
    val chats: List<GroupDto> = emptyList(),
    val loginRequests: List<GroupDto> = emptyList(),
    val phoneRequests: List<PhoneContactRequestDto> = emptyList(),
    val groupRequests: List<GroupInviteRequestDto> = emptyList(),
    val errorMessage: String? = null
)
