/*
 * Groups CreateFlowIntroItem entries under a single section title.
 */
package com.melrarix.app.feature.chats

internal data class ChatsIntroSection(
    val title: String,
    val items: List<CreateFlowIntroItem>
)
