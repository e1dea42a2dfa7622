package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color

/** The dark wash behind badges drawn over media tiles. */
internal val AttachmentsOverlay = Color(0xFF101418)
