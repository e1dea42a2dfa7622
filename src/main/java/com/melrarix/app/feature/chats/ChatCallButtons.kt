/*
 * Shows a voice button and a video button side by side. Each tap launches the matching start
 * action in the composition's coroutine scope with CallRouteMode.Auto and hands it the notice
 * holder. Any non-null text in that holder is drawn after the buttons.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.GroupDto
import kotlinx.coroutines.launch

/**
 * The open chat's header call buttons (voice, video) on the automatic route, and the notice a chat
 * that may not be called gets instead of a call.
 */
@Composable
fun ChatCallButtons(appContainer: AppContainer, chat: GroupDto, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Keyed on chat.id, so when the row is reused for another chat the old notice is dropped and
    // the new chat starts with null, which shows no text.
    val notice = remember(chat.id) { mutableStateOf<String?>(null) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = modifier) {
        // rememberCoroutineScope is cancelled when this row leaves composition, so a call start
        // still suspended at that moment is cancelled with it.
        IconButton(
            onClick = { scope.launch { voiceCallStartAction(appContainer, chat, CallRouteMode.Auto, notice) } },
            modifier = Modifier.testTag("chat_call_voice"),
        ) { Icon(Icons.Rounded.Call, contentDescription = ChatsL10n.choose("Аудиозвонок", "Voice call")) }
        IconButton(
            onClick = { scope.launch { videoCallStartAction(appContainer, chat, CallRouteMode.Auto, notice) } },
            modifier = Modifier.testTag("chat_call_video"),
        ) { Icon(Icons.Rounded.Videocam, contentDescription = ChatsL10n.choose("Видеозвонок", "Video call")) }
        notice.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 8.dp).testTag("chat_call_notice"))
        }
    }
}
