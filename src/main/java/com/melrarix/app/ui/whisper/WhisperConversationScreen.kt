package com.melrarix.app.ui.whisper

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.whisper.WhisperRoomSummary

/**
 * A whisper room's live conversation: title with the SAS code once the peer's hello is
 * verified, the messages (WhisperItemKey / WhisperItemContentType / WhisperItemContent), and a
 * composer. The view model is keyed by room, as the anon route keys its own.
 */
@Composable
fun WhisperConversationScreen(
    container: AppContainer,
    room: WhisperRoomSummary,
    userId: Int,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val viewModel = viewModel<WhisperConversationViewModel>(
        key = "whisper-room-${room.id}",
        factory = WhisperConversationViewModel.factory(container, room.id, userId),
    )
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The sender tag may be created by the view model after the room was handed in.
    val senderTag = container.whisperRoomStore.room(room.id)?.mySenderTag ?: room.mySenderTag
    BackHandler(onBack = onBack)
    Column(modifier = modifier.fillMaxSize().testTag("whisper_conversation_${room.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("whisper_conversation_back")) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(whisperRoomTitle(room), style = MaterialTheme.typography.titleMedium)
                if (state.sasCode.isNotBlank()) {
                    Text("SAS ${state.sasCode}", style = MaterialTheme.typography.labelMedium, modifier = Modifier.testTag("whisper_sas"))
                }
            }
        }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }
        val items = state.messages
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            items(
                count = items.size,
                key = WhisperItemKey({ it.clientId ?: "server-${it.id}" }, items),
                contentType = WhisperItemContentType(WhisperItemNoValue, items),
            ) { index -> WhisperItemContent(items, senderTag)(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            OutlinedTextField(
                value = state.draft,
                onValueChange = viewModel::updateDraft,
                modifier = Modifier.weight(1f).testTag("whisper_draft"),
            )
            IconButton(onClick = viewModel::sendMessage, enabled = !state.isSending, modifier = Modifier.testTag("whisper_send")) {
                Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = null)
            }
        }
    }
}
