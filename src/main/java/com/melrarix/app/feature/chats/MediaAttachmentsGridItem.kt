/*
 * Draws one square tile of a media attachment grid and works as the item-content lambda for a lazy
 * grid. It looks up the entry at the given index and reads its download state from the download
 * store. If the store has no local copy yet, the tile shows a blurred thumbnail with a progress
 * overlay. Video tiles get a dim layer, and they get a play button only once a local copy exists.
 * Every tile shows the message timestamp, and tapping it passes the entry to onOpen.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.media.resolveMelrarixMediaUrl
import com.melrarix.app.core.session.SessionStore

/**
 * Implementing the composable function type lets an instance be passed straight to a grid where
 * the item lambda is expected. The grid's item count must match the size of items.
 */
internal class MediaAttachmentsGridItem(
    private val items: List<ChatAttachmentEntry>,
    private val downloadStore: ChatAttachmentDownloadStore,
    private val palette: AttachmentsPalette,
    private val onOpen: (ChatAttachmentEntry) -> Unit,
    private val sessionStore: SessionStore,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the grid must not report
        // more items than this list holds.
        val entry = items[index]
        val download = downloadStore.stateFor(entry.attachment)
        // Prefer the in-progress download state, then any previously stored local copy.
        val localAttachment = download.localUri
            ?: downloadStore.localUriFor(entry.attachment)
        Box(
            modifier = Modifier
                .background(palette.tileBackground)
                .clickable { onOpen(entry) }
                .aspectRatio(1f)
                .clip(RoundedCornerShape(2.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The thumbnail URL is used if present, otherwise the full attachment URL. Either one
            // goes through resolveMelrarixMediaUrl with the session store. The 8.dp blur applies
            // only while no local copy is known.
            AsyncImage(
                model = resolveMelrarixMediaUrl(entry.attachment.thumbnailUrl ?: entry.attachment.url, sessionStore),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(2.dp))
                    .then(if (localAttachment == null) Modifier.blur(8.dp) else Modifier),
                contentScale = ContentScale.Crop,
            )

            // Tiles without a local copy show the download progress on top of the blurred preview.
            if (localAttachment == null) {
                // The attachment's fileSize is passed as totalBytes. matchParentSize makes the
                // overlay cover the whole tile without changing its size.
                AttachmentGridDownloadOverlay(
                    state = download,
                    totalBytes = entry.attachment.fileSize,
                    modifier = Modifier.matchParentSize(),
                )
            }

            // Either check is enough to mark a video. For example, type "image" with mime
            // "video/mp4" counts as a video, and a null mimeType falls back to the type check
            // alone.
            if (entry.attachment.type.equals("VIDEO", ignoreCase = true) ||
                entry.attachment.mimeType?.startsWith("video/") == true
            ) {
                // This 10% black layer is drawn on every video tile, whether or not it has been
                // downloaded.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.1f)),
                )
                // Until a local copy exists, the download overlay takes the place of the play
                // button.
                if (localAttachment != null) {
                    Surface(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .size(42.dp),
                        shape = CircleShape,
                        color = AttachmentsOverlay.copy(alpha = 0.56f),
                    ) {
                        Icon(
                            imageVector = Icons.Default.PlayArrow,
                            contentDescription = null,
                            tint = Color.White,
                            modifier = Modifier.padding(10.dp),
                        )
                    }
                }
            }
            // Declared last, so it draws above the image and overlays. When formatChatTimestamp
            // returns null, the text is empty.
            Text(
                text = ChatsL10n.formatChatTimestamp(entry.message.createdAt).orEmpty(),
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelMedium.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
        }
    }
}
