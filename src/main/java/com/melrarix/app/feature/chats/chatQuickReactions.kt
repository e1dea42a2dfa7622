package com.melrarix.app.feature.chats

/** The reactions the message menu offers; reaction chips of equal rank follow this order. */
internal val chatQuickReactions = listOf("\uD83D\uDC4D", "\u2764\uFE0F", "\uD83D\uDE02")
