/*
 * Supplies the localized text for the Whisper rooms screen: titles, empty-state guidance, info
 * dialogs for remote and anon rooms, badges and delivery labels. Each text accessor passes a
 * Russian and an English literal to ChatsL10n.choose, so the language choice is made outside this
 * object. formatUpdatedAt turns an epoch-millisecond timestamp into a short label that depends on
 * how recent it is. No state is kept, so calls can come in any order.
 */
package com.melrarix.app.ui.whisper

import com.melrarix.app.core.model.AnonRoomDeliveryMode
import com.melrarix.app.feature.chats.ChatsL10n
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

object WhisperRoomsL10n {
    fun screenTitle(): String = ChatsL10n.choose(
        ru = "Whisper",
        en = "Whisper"
    )

    /**
     * In this and several other entries both variants are the same literal, so the text is
     * identical in either language.
     */
    fun fallbackRemoteTitle(): String = ChatsL10n.choose(
        ru = "Whisper Remote",
        en = "Whisper Remote"
    )

    fun fallbackAnonTitle(): String = ChatsL10n.choose(
        ru = "Whisper anon",
        en = "Whisper anon"
    )

    fun fallbackPrivateTitle(): String = ChatsL10n.choose(
        ru = "Приватный чат",
        en = "Private chat"
    )

    fun emptyTitle(): String = ChatsL10n.choose(
        ru = "Whisper-чаты пока не созданы",
        en = "Whisper chats have not been created yet"
    )

    /**
     * The steps are one string with embedded newlines and hand-written numbering, so wherever it
     * is shown must allow multiple lines.
     */
    fun emptySteps(): String = ChatsL10n.choose(
        ru = "Чтобы создать первый Whisper-чат:\n1. Перейдите в Профиль.\n2. Нажмите на значок QR-кода.\n3. Откройте вкладку «Токен».\n4. Создайте токен и нажмите «Создать Whisper чат».",
        en = "To create your first Whisper chat:\n1. Go to Profile.\n2. Tap the QR code icon.\n3. Open the \"Token\" tab.\n4. Create a token and tap \"Create Whisper chat\"."
    )

    fun emptyResult(): String = ChatsL10n.choose(
        ru = "После создания чат появится и в основном списке, и во вкладке Whisper.",
        en = "After creation, the chat will appear in both the main list and the Whisper tab."
    )

    fun emptyOpenProfile(): String = ChatsL10n.choose(
        ru = "Перейти в профиль",
        en = "Open profile"
    )

    fun remoteInfoTitle(): String = ChatsL10n.choose(
        ru = "Whisper Remote",
        en = "Whisper Remote"
    )

    fun remoteInfoMessage(): String = ChatsL10n.choose(
        ru = "Чат создан дистанционно. Для полной проверки откройте приватный чат и сравните SAS-код по замочку вверху. После локального подтверждения эфемерный Whisper станет доступен.",
        en = "This chat was created remotely. To fully verify it, open the private chat and compare the SAS code via the lock icon at the top. After local confirmation, ephemeral Whisper will become available."
    )

    fun anonInfoTitle(): String = ChatsL10n.choose(
        ru = "Whisper anon",
        en = "Whisper anon"
    )

    fun anonInfoMessage(): String = ChatsL10n.choose(
        ru = "Связь подтверждена вне сети (QR / Bluetooth). Чат создаётся без номера телефона и не привязан к публичному профилю.",
        en = "Communication confirmed offline (QR/Bluetooth). The chat is created without a phone number and is not linked to a public profile."
    )

    fun roomIdLabel(): String = ChatsL10n.choose(
        ru = "Комната",
        en = "Room"
    )

    fun deliveryLabel(): String = ChatsL10n.choose(
        ru = "Доставка",
        en = "Delivery"
    )

    fun remoteBadge(): String = ChatsL10n.choose(
        ru = "Remote",
        en = "Remote"
    )

    fun ultraBadge(): String = ChatsL10n.choose(
        ru = "Ultra",
        en = "Ultra"
    )

    fun localRoomReady(): String = ChatsL10n.choose(
        ru = "Комната уже создана локально на этом устройстве.",
        en = "The room is already provisioned locally on this device."
    )

    fun deliveryInstant(): String = ChatsL10n.choose(
        ru = "Моментальная доставка",
        en = "Instant delivery"
    )

    fun deliveryBuffered72h(): String = ChatsL10n.choose(
        ru = "Зашифрованное хранение до 72 часов",
        en = "Stored for up to 72 hours"
    )

    fun deliveryUnavailable(): String = ChatsL10n.choose(
        ru = "Отправка недоступна",
        en = "Sending unavailable"
    )

    /**
     * This when is an expression over the enum with no else branch, so adding a constant to
     * AnonRoomDeliveryMode breaks compilation until a label is added here.
     */
    fun deliveryMode(mode: AnonRoomDeliveryMode): String = when (mode) {
        AnonRoomDeliveryMode.ONLINE_ONLY -> ChatsL10n.choose(
            ru = "Только онлайн",
            en = "Online only"
        )

        AnonRoomDeliveryMode.BUFFERED -> ChatsL10n.choose(
            ru = "С буфером",
            en = "Buffered"
        )
    }

    /**
     * The timestamp is in epoch milliseconds. The branches are tried in order: same calendar day,
     * then the previous calendar day, then the same year, then anything else.
     */
    fun formatUpdatedAt(timestamp: Long): String {
        // The zone is read once and used for both instants, so the date comparisons below agree
        // with each other.
        val zoneId = ZoneId.systemDefault()
        val dateTime = Instant.ofEpochMilli(timestamp).atZone(zoneId)
        val today = Instant.now().atZone(zoneId)
        return when {
            // A localized short time style is used instead of a fixed pattern, so the hour format
            // follows the app locale.
            dateTime.toLocalDate() == today.toLocalDate() -> {
                dateTime.format(
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
                        .withLocale(ChatsL10n.appLocale())
                )
            }

            // minusDays on LocalDate rolls over month and year ends. Because this check comes
            // before the year check, a timestamp from the last day of the previous year still
            // shows as yesterday.
            dateTime.toLocalDate() == today.toLocalDate().minusDays(1) -> ChatsL10n.yesterday()
            // Any other date in the current year lands here, including future dates that are not
            // today. It shows a two-digit day and month, so day 5 of month 3 becomes "05.03".
            // Dates in other years, past or future, also get the four-digit year.
            dateTime.year == today.year -> dateTime.format(
                DateTimeFormatter.ofPattern("dd.MM", ChatsL10n.appLocale())
            )

            else -> dateTime.format(
                DateTimeFormatter.ofPattern("dd.MM.yyyy", ChatsL10n.appLocale())
            )
        }
    }
}
