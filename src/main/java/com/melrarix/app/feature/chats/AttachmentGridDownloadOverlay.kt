/*
 * Draws a centred column over a media tile with a translucent dark wash. It shows a progress ring
 * bound to the download state while a download runs, and otherwise a download icon, then a size
 * label when the byte count is usable.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.ui.profile.formatBytes
import java.text.DecimalFormat

/**
 * Drawn over a tile that has no local copy: the progress while downloading, otherwise a download
 * mark with the file's size when it is known.
 */
@Composable
internal fun AttachmentGridDownloadOverlay(
    state: ChatAttachmentDownloadStore.DownloadState,
    totalBytes: Int?,
    modifier: Modifier = Modifier,
) {
    // The wash is the shared overlay colour at 32% alpha. The tile under it stays faintly visible,
    // and white content on top stays readable.
    Column(
        modifier = modifier.background(AttachmentsOverlay.copy(alpha = 0.32f)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the Downloading status shows the ring. Every other status falls through to the
        // static download icon.
        if (state.status == ChatAttachmentDownloadStore.Status.Downloading) {
            // Progress is passed as a lambda, so the ring reads state.progress each time it draws.
            CircularProgressIndicator(progress = { state.progress }, color = Color.White, modifier = Modifier.size(32.dp))
        } else {
            Icon(Icons.Rounded.Download, contentDescription = null, tint = Color.White, modifier = Modifier.size(28.dp))
        }
        // The label is dropped both for a null total and for zero or negative totals. With the
        // "0.#" pattern, at most one decimal digit is printed, and a trailing zero is left off.
        totalBytes?.takeIf { it > 0 }?.let { bytes ->
            Text(formatBytes(bytes.toLong(), DecimalFormat("0.#")), color = Color.White, style = MaterialTheme.typography.labelSmall)
        }
    }
}
