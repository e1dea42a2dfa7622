/*
 * Approves one pending group member through the API and reports the outcome as a localized notice.
 * After a successful approval, it passes the loading flag and member list to refreshRequests
 * before announcing success.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ApproveChannelMemberRequestDto
import com.melrarix.app.core.model.GroupDto
import com.melrarix.app.core.model.GroupMemberDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun approveGroupMember(container: AppContainer, group: GroupDto, member: GroupMemberDto, onShowNotice: (String) -> Unit, isLoading: MutableState<Boolean>, members: MutableState<List<GroupMemberDto>>) {
  val result = runCatching { container.api.approveChannelMember(group.id, ApproveChannelMemberRequestDto(member.id)) }
  if (result.isSuccess) {
    refreshRequests(container, group, onShowNotice, isLoading, members)
    onShowNotice(ChatsL10n.choose("Участник подтверждён.", "Member approved."))
  }
  // On failure, refreshRequests is skipped and the parsed error text is shown instead.
  result.exceptionOrNull()?.let { error -> onShowNotice(ApiErrorParser.toMessage(error)) }
}
