/*
 * Pairs each copy-and-screenshot protection case with an indicator tint and a message that
 * ChatsL10n.choose picks from a Russian and an English text.
 */
package com.melrarix.app.feature.chats

import androidx.compose.ui.graphics.Color

/**
 * Each message is computed once, when the enum is first initialized, so later reads return that
 * stored string without calling ChatsL10n.choose again.
 */
internal enum class ContentProtectionIndicatorState(
    val tint: Color,
    val message: String
) {
    /**
     * Own reuses the shared AttachmentsBlue tint; the other cases use literal ARGB colors.
     */
    Own(
        tint = AttachmentsBlue,
        message = ChatsL10n.choose(
            ru = "Вы ввели в данном чате запрет на копирование и скриншоты ваших сообщений.",
            en = "You enabled copy and screenshot protection for your messages in this chat."
        )
    ),
    Peer(
        tint = Color(0xFFFFB340),
        message = ChatsL10n.choose(
            ru = "Собеседник ввёл запрет на копирование и скриншоты в данном чате.",
            en = "The other person enabled copy and screenshot protection in this chat."
        )
    ),
    /**
     * Both and ViewOnly share the same tint, so only their message tells them apart.
     */
    Both(
        tint = Color(0xFF58A6FF),
        message = ChatsL10n.choose(
            ru = "Вы и собеседник ввели запрет на копирование и скриншоты в данном чате.",
            en = "Both you and the other person enabled copy and screenshot protection in this chat."
        )
    ),
    /**
     * ViewOnly is the only case whose message speaks of a channel rather than a chat.
     */
    ViewOnly(
        tint = Color(0xFF58A6FF),
        message = ChatsL10n.choose(
            ru = "В этом канале включён запрет на копирование и скриншоты.",
            en = "Copy and screenshot protection is enabled in this channel."
        )
    )
}
