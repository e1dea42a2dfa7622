package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.GroupDto

/** Calls go only to a DM that neither side still holds as an unanswered nickname request. */
fun callsAllowedForChat(chat: GroupDto): Boolean =
    chat.isDm == true && !isLoginRequestChat(chat) && !isLoginRequestMediaRestricted(chat)
