package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color

/** The chat screens' accent blue (own content protection, attachment highlights). */
internal val AttachmentsBlue = Color(0xFF3D8BFF)
