/*
 * Shows one contact request sent to the user's code as a row: the sender's label and an optional
 * message on the left, then decline and accept buttons. The row itself does not react to taps;
 * only the two buttons call back.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.model.PhoneContactRequestDto

/** A contact request sent to this user's code: who sent it, its message, accept and decline. */
@Composable
internal fun PhoneRequestRow(
    request: PhoneContactRequestDto,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // The row has no click handler, so a tap anywhere else on it does nothing.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp).testTag("phone_request_${request.id}"),
    ) {
        // The text column takes the weight, so it uses all the width left over after the two
        // buttons.
        Column(modifier = Modifier.weight(1f)) {
            // The label falls back from senderName to senderCode, then to senderPhone, then to a
            // generic no-name label.
            Text(
                request.senderName ?: request.senderCode ?: request.senderPhone ?: ChatsL10n.fallbackNoName(),
                style = MaterialTheme.typography.titleMedium,
            )
            // A null or blank message adds no second line.
            request.message?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Decline is placed before accept, and each button's test tag includes the request id.
        TextButton(onClick = onDecline, modifier = Modifier.testTag("phone_request_decline_${request.id}")) { Text(ChatsL10n.actionNo()) }
        TextButton(onClick = onAccept, modifier = Modifier.testTag("phone_request_accept_${request.id}")) { Text(ChatsL10n.actionYes()) }
    }
}
