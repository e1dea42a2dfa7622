package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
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
import com.melrarix.app.core.model.GroupDto

/**
 * A chat opened through this user's nickname: a tap opens it; a chat the user already trusts by
 * login offers "add to main". NicknameRequestsItemContent calls this in compiled form (explicit
 * composer and changed flags), so the row's composable body runs through that composer.
 */
@Suppress("UNCHECKED_CAST")
internal fun NicknameRequestRow(
    request: GroupDto,
    onOpen: () -> Unit,
    onPromote: (() -> Unit)?,
    composer: Composer,
    changed: Int,
) {
    val content: @Composable () -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp)
                .testTag("nickname_request_${request.id}"),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(request.chatDisplayTitle(), style = MaterialTheme.typography.titleMedium)
                Text(
                    if (onPromote != null) ChatsL10n.nicknameRequestTrustedHint() else ChatsL10n.nicknameRequestUntrustedHint(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            if (onPromote != null) {
                TextButton(onClick = onPromote, modifier = Modifier.testTag("nickname_request_promote_${request.id}")) {
                    Text(ChatsL10n.addToMain())
                }
            }
        }
    }
    (content as (Composer, Int) -> Unit)(composer, changed)
}
