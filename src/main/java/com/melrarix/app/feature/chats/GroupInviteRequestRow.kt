/*
 * Lays out one pending group invitation: the group name, the inviter, and decline and join
 * buttons. The function itself is not @Composable. It builds a composable lambda and runs it in
 * the composition of the caller, using the composer and changed flags the caller passes in.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.GroupInviteRequestDto

/**
 * An invitation into a group: the group, who invited, join and decline. GroupRequestsItemContent
 * calls this in compiled form (explicit composer and changed flags).
 */
@Suppress("UNCHECKED_CAST")
internal fun GroupInviteRequestRow(
    request: GroupInviteRequestDto,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
    composer: Composer,
    changed: Int,
) {
    // The whole row is built as a @Composable lambda. The last line then invokes it as a function
    // of a Composer and an Int, and the unchecked cast warning for that call is suppressed.
    val content: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("group_request_${request.id}"),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // A missing group name falls back to the localized join preview text. The inviter
                // line uses the name, then the username, and is left out when both are null.
                Text(request.groupName ?: ChatsL10n.groupJoinPreviewFallback(), style = MaterialTheme.typography.titleMedium)
                (request.inviterName ?: request.inviterUsername)?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Decline sits to the left of join, and each button carries the request id in its test
            // tag.
            TextButton(onClick = onDecline, modifier = Modifier.testTag("group_request_decline_${request.id}")) { Text(ChatsL10n.actionNo()) }
            TextButton(onClick = onAccept, modifier = Modifier.testTag("group_request_accept_${request.id}")) { Text(ChatsL10n.joinGroupAction()) }
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
