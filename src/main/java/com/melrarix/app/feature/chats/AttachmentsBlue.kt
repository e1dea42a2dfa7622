package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color

/** The accent of the chat info screen: its actions and the own-protection notice. */
internal val AttachmentsBlue = Color(0xFF2F80ED)
