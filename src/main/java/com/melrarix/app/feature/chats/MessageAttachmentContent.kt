package com.melrarix.app.feature.chats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.media.resolveMelrarixMediaUrl
import com.melrarix.app.core.model.ChatMessageDto
import com.melrarix.app.core.model.MessageAttachmentDto
import com.melrarix.app.core.session.SessionStore
import kotlin.math.roundToInt

/**
 * One attachment inside a bubble: a picture or video tile (tap opens the viewer), a video note, a
 * voice message with play / pause, or a file row that downloads, then opens.
 */
@Composable
internal fun MessageAttachmentContent(
    message: ChatMessageDto,
    attachment: MessageAttachmentDto,
    mine: Boolean,
    audioPlaybackController: ChatAudioPlaybackController,
    downloadStore: ChatAttachmentDownloadStore,
    hidden: Boolean,
    expandedVideoNoteKey: String?,
    onExpandVideoNote: (String) -> Unit,
    isVisible: Boolean,
    videoNoteAutoplayEnabled: Boolean,
    onOpenAttachment: (Int, Long, String?, String) -> Unit,
) {
    val context = LocalContext.current
    val sessionStore = remember(context) { SessionStore(context.applicationContext) }
    val downloadState = downloadStore.stateFor(attachment)
    val localUri = downloadState.localUri ?: downloadStore.localUriFor(attachment)
    val remoteUrl = remember(attachment.url) { resolveMelrarixMediaUrl(attachment.url, sessionStore) }
    val label = attachment.fileName ?: ChatScreenL10n.attachment()
    val open = { onOpenAttachment(message.id, attachment.id.toLong(), localUri, label) }
    val type = attachment.type.uppercase()
    when {
        isVideoNoteAttachment(attachment) -> {
            val key = videoNoteMessageKey(message, attachment)
            VideoNoteBubble(
                message = message,
                attachment = attachment,
                isExpanded = expandedVideoNoteKey == key,
                downloadStore = downloadStore,
                autoplayVisible = isVisible && videoNoteAutoplayEnabled,
                // An empty key leaves no note expanded.
                onExpandChange = { expand -> onExpandVideoNote(if (expand) key else "") },
                modifier = Modifier.testTag("attachment_${attachment.id}"),
            )
        }
        type == "VOICE" || type == "AUDIO" || attachment.mimeType?.startsWith("audio/") == true -> {
            val playing = audioPlaybackController.activeUrl == (localUri ?: remoteUrl) && audioPlaybackController.isPlaying
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = { audioPlaybackController.toggle(localUri ?: remoteUrl, attachment.durationSec ?: 0) },
                    modifier = Modifier.testTag("voice_play_${attachment.id}"),
                ) {
                    Icon(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, contentDescription = if (playing) ChatsL10n.choose("Пауза", "Pause") else ChatScreenL10n.voiceAttached())
                }
                val seconds = if (audioPlaybackController.activeUrl == (localUri ?: remoteUrl)) {
                    (audioPlaybackController.currentPositionMs / 1000L).toInt()
                } else {
                    attachment.durationSec ?: 0
                }
                Text("%d:%02d".format(seconds / 60, seconds % 60), style = MaterialTheme.typography.labelMedium)
            }
        }
        type == "VIDEO" || attachment.mimeType?.startsWith("video/") == true -> {
            if (!hidden) {
                ChatInlineVideoAttachment(
                    attachment = attachment,
                    localPlaybackUrl = localUri ?: remoteUrl,
                    autoplayVisible = isVisible && videoNoteAutoplayEnabled,
                    modifier = Modifier.size(220.dp, 160.dp).testTag("attachment_${attachment.id}").clickable(onClick = open),
                )
            }
        }
        isVisualAttachment(attachment) -> {
            if (!hidden) {
                AsyncImage(
                    model = localUri ?: remoteUrl,
                    contentDescription = ChatScreenL10n.photoAttached(),
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .widthIn(max = 240.dp)
                        .heightIn(min = 80.dp, max = 240.dp)
                        .testTag("attachment_${attachment.id}")
                        .clickable(onClick = open),
                )
            }
        }
        else -> {
            val entry = ChatAttachmentEntry(message, attachment, isMine = mine)
            val action = DownloadAttachmentAction(downloadState, { open() }, attachment, downloadStore, entry)
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(vertical = 2.dp)) {
                Text(label, modifier = Modifier.padding(end = 8.dp).testTag("attachment_${attachment.id}"))
                val status = when (downloadState.status) {
                    ChatAttachmentDownloadStore.Status.Downloaded -> ChatScreenL10n.openFile()
                    ChatAttachmentDownloadStore.Status.Downloading -> "${(downloadState.progress * 100).roundToInt()}%"
                    ChatAttachmentDownloadStore.Status.Failed -> ChatsL10n.choose("Повторить", "Retry")
                    ChatAttachmentDownloadStore.Status.Idle -> ChatsL10n.choose("Скачать", "Download")
                }
                TextButton(onClick = action, modifier = Modifier.testTag("attachment_action_${attachment.id}")) { Text(status) }
            }
        }
    }
}
