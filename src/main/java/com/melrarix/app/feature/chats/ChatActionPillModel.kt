/*
 * Carries a pill's title, plus an optional detail and an optional button title.
 */
package com.melrarix.app.feature.chats

data class ChatActionPillModel(
    val title: String,
    val detail: String? = null,
    val buttonTitle: String? = null,
)
