/*
 * Falls back to the Media section whenever the selected section is not among those currently
 * available.
 */
package com.melrarix.app.feature.chats

import androidx.compose.runtime.MutableState

internal fun chatAttachmentsSectionFallback(
        availableSections: List<ChatAttachmentsSection>,
        section: MutableState<ChatAttachmentsSection>,
    ) {
        if (section.value !in availableSections) {
            section.value = ChatAttachmentsSection.Media
        }
    }
