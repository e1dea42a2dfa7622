/*
 * Supplies the chat screen's user-visible strings. Most methods pass a Russian and an English
 * variant to ChatsL10n.choose. Some of these insert a caller-supplied time, day, sender name or
 * count into both variants. attachment and message delegate to ChatsL10n's preview helpers
 * instead. commentsCountLabel is the one method with real logic: it shortens large counts and
 * picks a plural noun, checking ChatsL10n.appLocale() directly rather than going through choose.
 * The object keeps no state, so every call rebuilds its string.
 */
package com.melrarix.app.feature.chats

import kotlin.text.equals

object ChatScreenL10n {
    /**
     * Every choose call in this object passes the Russian text first and the English text second,
     * so new strings must keep that argument order.
     */
    fun online(): String = ChatsL10n.choose("В сети", "Online")

    fun typing(): String = ChatsL10n.choose("Печатает…", "Typing…")

    fun connecting(): String = ChatsL10n.choose("Подключение…", "Connecting…")

    fun lastSeenRecently(): String = ChatsL10n.choose("Был(а) недавно", "Last seen recently")

    /**
     * The time string is inserted verbatim into both variants; this method does no formatting, so
     * the caller supplies it already formatted.
     */
    fun lastSeenToday(time: String): String =
        ChatsL10n.choose("Был(а) в $time", "Last seen at $time")

    fun lastSeenYesterday(time: String): String =
        ChatsL10n.choose("Был(а) вчера в $time", "Last seen yesterday at $time")

    /**
     * The day text follows the verb directly, with no preposition added, so the caller's string
     * must read correctly in that position in both languages.
     */
    fun lastSeenDay(day: String): String =
        ChatsL10n.choose("Был(а) $day", "Last seen $day")

    fun noMessagesTitle(): String = ChatsL10n.choose("Сообщений пока нет", "No messages yet")

    fun noMessagesSubtitle(): String =
        ChatsL10n.choose("Начните разговор первым.", "Start the conversation first.")

    fun loadingOlder(): String = ChatsL10n.choose("Загрузка…", "Loading…")

    fun inputPlaceholder(): String = ChatsL10n.choose("Сообщение", "Message")

    fun commentsTitle(): String = ChatsL10n.choose("Комментарии", "Comments")

    fun commentBarPlaceholder(): String =
        ChatsL10n.choose("Прокомментировать", "Comment")

    fun attachMedia(): String =
        ChatsL10n.choose("Добавить вложение", "Attach media")

    fun send(): String = ChatsL10n.choose("Отправить", "Send")

    fun recordVoice(): String =
        ChatsL10n.choose("Записать голосовое", "Record voice")

    fun voiceAttached(): String =
        ChatsL10n.choose("Голосовое сообщение", "Voice message")

    fun voiceCancelHint(): String =
        ChatsL10n.choose("Влево — отмена", "Swipe left to cancel")

    fun voiceCancel(): String = ChatsL10n.choose("Отмена", "Cancel")

    fun voiceRecordPermissionDenied(): String =
        ChatsL10n.choose(
            "Разреши доступ к микрофону для записи голосовых.",
            "Allow microphone access to record voice messages."
        )

    fun voiceRecordStartFailed(): String =
        ChatsL10n.choose(
            "Не удалось начать запись голосового.",
            "Could not start voice recording."
        )

    fun back(): String = ChatsL10n.choose("Назад", "Back")

    fun photoAttached(): String = ChatsL10n.choose("Фотография", "Photo attached")

    fun videoAttached(): String = ChatsL10n.choose("Видео", "Video attached")

    fun fileAttached(): String = ChatsL10n.choose("Файл", "File attached")

    fun replyFallback(): String = ChatsL10n.choose("Ответ", "Reply")

    /**
     * The sender name is inserted as given, after a colon in Russian and after "to" in English.
     */
    fun replyTo(sender: String): String = ChatsL10n.choose("Ответ: $sender", "Reply to $sender")

    fun cancelReply(): String = ChatsL10n.choose("Отменить ответ", "Cancel reply")

    fun editingTitle(): String = ChatsL10n.choose("Редактирование", "Editing")

    fun cancelEdit(): String = ChatsL10n.choose("Отменить редактирование", "Cancel editing")

    fun actionReply(): String = ChatsL10n.choose("Ответить", "Reply")

    fun actionEdit(): String = ChatsL10n.choose("Редактировать", "Edit")

    fun actionCopy(): String = ChatsL10n.choose("Скопировать текст", "Copy text")

    fun actionOpenAttachment(): String = ChatsL10n.choose("Открыть вложение", "Open attachment")

    fun actionShare(): String = ChatsL10n.choose("Поделиться", "Share")

    fun actionDeleteForMe(): String = ChatsL10n.choose("Удалить у меня", "Delete for me")

    fun actionDeleteForAll(): String = ChatsL10n.choose("Удалить у всех", "Delete for everyone")

    fun inviteLoading(): String = ChatsL10n.choose("Загрузка приглашения…", "Loading invite…")

    fun inviteUnavailable(): String =
        ChatsL10n.choose("Не удалось загрузить приглашение", "Could not load invite")

    fun inviteHeading(): String = ChatsL10n.choose("Вас пригласили в", "You were invited to")
    fun inviteCopyLink(): String = ChatsL10n.choose("Скопировать ссылку", "Copy link")

    fun invitePrivateGroup(): String = ChatsL10n.choose("Частная группа", "Private group")
    fun invitePrivateChannel(): String = ChatsL10n.choose("Частный канал", "Private channel")
    fun invitePublicGroup(): String = ChatsL10n.choose("Публичная группа", "Public group")
    fun invitePublicChannel(): String = ChatsL10n.choose("Публичный канал", "Public channel")
    fun invitePaidChannel(): String = ChatsL10n.choose("Платный канал", "Paid channel")

    fun inviteJoinByRequest(): String =
        ChatsL10n.choose("Вступление по заявке", "Join by request")

    fun inviteOpensInChats(): String =
        ChatsL10n.choose("После вступления появится в чатах", "Will appear in chats after joining")

    fun inviteSubscriptionRequired(): String =
        ChatsL10n.choose(
            "Нужна подписка или доступ к каналу",
            "A subscription or access is required"
        )

    fun inviteAnalyticsPlaceholder(): String =
        ChatsL10n.choose(
            "Статистика и расширенное управление появятся позже.",
            "Stats and advanced controls will arrive later."
        )

    /**
     * These two return exactly what the ChatsL10n preview helpers return, rather than choosing
     * between their own pair of strings.
     */
    fun attachment(): String = ChatsL10n.previewAttachment()
    fun message(): String = ChatsL10n.previewMessage()
    fun video(): String = ChatsL10n.choose("Видео", "Video")

    fun attachments(count: Int): String =
        ChatsL10n.choose("$count вложений", "$count attachments")

    fun openFile(): String = ChatsL10n.choose("Открыть файл", "Open file")
    fun shareChooser(): String = ChatsL10n.choose("Поделиться", "Share")

    fun metaSending(): String = ChatsL10n.choose("Отправляется", "Sending")
    fun metaSent(): String = ChatsL10n.choose("Отправлено", "Sent")
    fun metaSeen(): String = ChatsL10n.choose("Просмотрено", "Seen")

    fun cloudLockTitle(): String = ChatsL10n.choose("Облачный чат", "Cloud chat")

    /**
     * Each variant contains two blank-line breaks ("\n\n"), which split it into three paragraphs
     * when shown.
     */
    fun cloudLockMessage(): String =
        ChatsL10n.choose(
            "Сообщения в этом чате шифруются при передаче, но могут быть доступны серверу. Этот чат не является E2E.\n\nИстория хранится в облаке и доступна на ваших других устройствах, а также после потери доступа к этому устройству и переустановки приложения.\n\nЕсли вам нужен защищённый чат Whisper с E2E, создайте его отдельно кнопкой ниже. В таком чате содержимое недоступно серверу, но история не переносится на другие устройства и не восстанавливается после удаления приложения или потери устройства.",
            "Messages in this chat are encrypted in transit, but may be accessible to the server. This chat is not E2E.\n\nHistory is stored in the cloud and available on your other devices, and after device loss or app reinstall.\n\nIf you need a protected Whisper chat with E2E, create it separately using the action below. In that chat, the content is unavailable to the server, but history is not transferred to other devices and is not restored after app reinstall or device loss."
        )

    fun createWhisperRemote(): String =
        ChatsL10n.choose("Создать Whisper Remote", "Create Whisper Remote")

    fun gotIt(): String = ChatsL10n.choose("Понятно", "Got it")

    fun whisperRemoteSent(): String =
        ChatsL10n.choose(
            "Whisper-запрос отправлен. Ожидаем подтверждение.",
            "Whisper request sent. Waiting for confirmation."
        )

    fun whisperRemoteSendFailed(): String =
        ChatsL10n.choose("Не удалось отправить Whisper-запрос.", "Failed to send Whisper request.")

    /**
     * The count is placed after a plus sign, so 3 gives "+3 more" or "+3 ещё".
     */
    fun moreAttachments(count: Int): String =
        ChatsL10n.choose("+$count ещё", "+$count more")

    /**
     * Shortens the count and then appends a language-specific noun.
     */
    fun commentsCountLabel(count: Int): String {
        // A zero or negative count returns the placeholder text ("Comment") instead of a number.
        if (count <= 0) return commentBarPlaceholder()
        val short = when {
            // For example, 2,500,000 becomes 2.5f and formats as "2.5M". String.format without an
            // explicit Locale uses the default locale, so the decimal separator may come out as a
            // comma.
            count >= 1_000_000 -> String.format("%.1fM", count / 1_000_000f)
            // For example, 1,500 becomes 1.5f and formats as "1.5K". Counts below 1,000 fall
            // through to the plain integer text.
            count >= 1_000 -> String.format("%.1fK", count / 1_000f)
            else -> count.toString()
        }
        // Only a locale whose language code equals "ru" (compared case-insensitively) gets the
        // Russian noun; every other language gets the English one.
        return if (ChatsL10n.appLocale().language.equals("ru", ignoreCase = true)) {
            "$short ${russianCommentWord(count)}"
        } else {
            // The plural is chosen from the full count, not the shortened text. So 1 gives "1
            // comment", and 1,500 gives "1.5K comments".
            val word = if (count == 1) "comment" else "comments"
            "$short $word"
        }
    }

    /**
     * Picks the Russian noun form from the count's last one and two digits. commentsCountLabel
     * passes the unshortened count, so the noun agrees with the real number, not the abbreviation.
     */
    private fun russianCommentWord(count: Int): String {
        val mod10 = count % 10
        val mod100 = count % 100
        return when {
            // Numbers ending in 1 take the singular form, except those ending in 11. For example,
            // 21 gives "комментарий", but 11 falls to the last branch.
            mod10 == 1 && mod100 != 11 -> "комментарий"
            // Numbers ending in 2 to 4 take this form, except those ending in 12 to 14. For
            // example, 23 gives "комментария", while 13 and 1,500 (last digit 0) both give
            // "комментариев".
            mod10 in 2..4 && mod100 !in 12..14 -> "комментария"
            else -> "комментариев"
        }
    }
}
