/*
 * Click handler for a chat attachment that picks the next step from the download status it was
 * built with: open the resolved attachment, cancel a running download, or start or retry the
 * download.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.media.ChatAttachmentDownloadStore
import com.melrarix.app.core.model.MessageAttachmentDto

internal class DownloadAttachmentAction(
    private val state: ChatAttachmentDownloadStore.DownloadState,
    private val onOpen: (MessageAttachmentDto) -> Unit,
    private val resolvedAttachment: MessageAttachmentDto,
    private val downloadStore: ChatAttachmentDownloadStore,
    private val entry: ChatAttachmentEntry
) : Function0<Unit> {
    override fun invoke() {
        // The status is the snapshot passed in at construction; opening uses resolvedAttachment,
        // while the store calls use entry.attachment.
        when (state.status) {
            ChatAttachmentDownloadStore.Status.Downloaded -> onOpen(resolvedAttachment)
            ChatAttachmentDownloadStore.Status.Downloading -> downloadStore.cancelDownload(entry.attachment)
            ChatAttachmentDownloadStore.Status.Idle, ChatAttachmentDownloadStore.Status.Failed -> downloadStore.ensureDownloaded(entry.attachment)
        }
    }
}
