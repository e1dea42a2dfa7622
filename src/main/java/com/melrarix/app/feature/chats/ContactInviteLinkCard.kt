/*
 * Draws a Compose card for one contact invite link. It shows the url or, failing that, the code,
 * then a line with the type label and the use count. It has three text buttons, whose actions come
 * from the caller. One enabled flag turns all three on or off together.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.ContactInviteLinkDto
import com.melrarix.app.ui.profile.ProfileL10n

/** One contact invite link: its address, type and uses left, with copy, share and revoke. */
@Composable
internal fun ContactInviteLinkCard(
    link: ContactInviteLinkDto,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onRevoke: () -> Unit,
    enabled: Boolean,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("contact_invite_${link.id}")) {
        Text(link.url ?: link.code, style = MaterialTheme.typography.bodyLarge)
        // The count shows uses so far against the maximum, so a link used 2 times out of 5 reads
        // "2/5".
        Text("${ChatsL10n.contactInviteType(link.type)} · ${link.usesCount}/${link.maxUses}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row {
            TextButton(onClick = onCopy, enabled = enabled) { Text(ProfileL10n.copyLink()) }
            TextButton(onClick = onShare, enabled = enabled) { Text(ProfileL10n.shareProfile()) }
            // The revoke button gets its own test tag built from the link id, so a test can tap it
            // for one card.
            TextButton(onClick = onRevoke, enabled = enabled, modifier = Modifier.testTag("contact_invite_revoke_${link.id}")) {
                Text(ChatsL10n.actionDelete())
            }
        }
    }
}
