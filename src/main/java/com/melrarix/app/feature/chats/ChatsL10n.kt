/*
 * Supplies the Russian or English text for the chats screen, its dialogs and sheets, and the
 * bottom navigation, along with Russian plural forms and short labels for chat-list timestamps.
 * Each text function takes a Locale that defaults to appLocale() and passes both translations to
 * choose. choose returns the Russian text when the locale's language code begins with "ru" and the
 * English text otherwise. formatChatTimestamp turns a server timestamp into a list label using
 * parseLocalChatDateTime and isSameWeek. The object holds no mutable state: the two locales are
 * fixed values and every function depends only on its arguments and the system clock and zone.
 */
package com.melrarix.app.feature.chats

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.temporal.WeekFields
import java.util.Locale

/** Единые RU/EN строки для экрана чатов и нижней навигации. */
object ChatsL10n {
    /**
     * Only the language of this locale decides the text. Its full value also drives formatting in
     * formatChatTimestamp: localized short time, weekday abbreviations and the week rules used by
     * isSameWeek.
     */
    private val russianLocale = Locale("ru", "RU")
    /**
     * With this locale, isRussian is false, so choose returns English. Week calculations for it
     * start on Sunday, as WeekFields does for the US.
     */
    private val englishLocale = Locale.US

    /**
     * Ignores the device locale. It returns ru-RU unless forceEnglish is true. Every function
     * below that is called without a locale argument therefore produces Russian text.
     */
    fun appLocale(forceEnglish: Boolean = false): Locale {
        if (forceEnglish) return englishLocale

        return russianLocale
    }

    /**
     * Uses Locale.ROOT for the case conversion so the result does not depend on the default
     * locale's case rules. Any language code that begins with "ru" counts as Russian; every other
     * language falls through to English.
     */
    private fun isRussian(locale: Locale = appLocale()): Boolean =
        locale.language.lowercase(Locale.ROOT).startsWith("ru")

    /**
     * Both ru and en are plain Strings, so both are built before the choice is made. Interpolated
     * arguments and helper calls inside them run once for each language on every call.
     */
    fun choose(ru: String, en: String, locale: Locale = appLocale()): String =
        if (isRussian(locale)) ru else en

    fun screenTitle(locale: Locale = appLocale()): String = choose("Чаты", "Chats", locale)
    /**
     * Only the Russian label is shortened; the English label is the full word. editDone is the
     * label shown in its place.
     */
    fun editShort(locale: Locale = appLocale()): String = choose("Ред.", "Edit", locale)
    fun editDone(locale: Locale = appLocale()): String = choose("Готово", "Done", locale)

    /**
     * Both languages get identical text, so the locale argument has no effect here.
     */
    fun tabWhisper(locale: Locale = appLocale()): String = choose("Whisper", "Whisper", locale)
    /**
     * The tab label ("Сообщения"/"Messages") is different from screenTitle ("Чаты"/"Chats"), even
     * though both refer to the chats list.
     */
    fun tabChats(locale: Locale = appLocale()): String = choose("Сообщения", "Messages", locale)
    fun tabFeed(locale: Locale = appLocale()): String = choose("Лента", "Feed", locale)
    fun tabNotifications(locale: Locale = appLocale()): String = choose("Уведомления", "Notifications", locale)
    fun tabProfile(locale: Locale = appLocale()): String = choose("Профиль", "Profile", locale)

    fun actionPin(locale: Locale = appLocale()): String = choose("Закрепить", "Pin", locale)
    fun actionUnpin(locale: Locale = appLocale()): String = choose("Открепить", "Unpin", locale)
    fun actionMute(locale: Locale = appLocale()): String = choose("Заглушить", "Mute", locale)
    fun actionUnmute(locale: Locale = appLocale()): String = choose("Включить звук", "Unmute", locale)
    fun actionOpen(locale: Locale = appLocale()): String = choose("Открыть", "Open", locale)
    fun actionDelete(locale: Locale = appLocale()): String = choose("Удалить", "Delete", locale)
    /**
     * A single label for a combined action, kept separate from actionDelete.
     */
    fun actionDeleteAndLeave(locale: Locale = appLocale()): String =
        choose("Удалить и выйти", "Delete and Leave", locale)

    fun addContact(locale: Locale = appLocale()): String = choose("Добавить контакт", "Add contact", locale)
    fun addContactByUsername(locale: Locale = appLocale()): String =
        choose("Добавить контакт по нику", "Add contact by username", locale)
    /**
     * The function name says "token", but the user-facing text in both languages says "code".
     * contactByTokenTitle follows the same pattern.
     */
    fun addContactByToken(locale: Locale = appLocale()): String =
        choose("Добавить контакт по коду", "Add contact by code", locale)
    fun joinChannelByUsername(locale: Locale = appLocale()): String =
        choose("Вступить в канал по нику", "Join channel by username", locale)
    fun joinGroupByUsername(locale: Locale = appLocale()): String =
        choose("Вступить в группу по нику", "Join group by username", locale)
    /**
     * Returns the same text as joinGroupByTokenTitle. Changing one leaves the two out of sync.
     */
    fun joinGroupByToken(locale: Locale = appLocale()): String =
        choose("Открыть приглашение", "Open invite", locale)

    fun createGroup(locale: Locale = appLocale()): String = choose("Создать группу", "Create group", locale)
    fun createChannel(locale: Locale = appLocale()): String = choose("Создать канал", "Create channel", locale)

    fun close(locale: Locale = appLocale()): String = choose("Закрыть", "Close", locale)
    fun cancel(locale: Locale = appLocale()): String = choose("Отмена", "Cancel", locale)
    /**
     * `continue` is a hard keyword in Kotlin, so it cannot be used as a plain function name.
     */
    fun continueAction(locale: Locale = appLocale()): String =
        choose("Продолжить", "Continue", locale)
    fun actionCreate(locale: Locale = appLocale()): String = choose("Создать", "Create", locale)
    /**
     * The trailing ellipsis is a single character in both languages, not three dots.
     */
    fun actionCreating(locale: Locale = appLocale()): String =
        choose("Создаём…", "Creating…", locale)
    fun actionSend(locale: Locale = appLocale()): String = choose("Отправить", "Send", locale)
    fun actionAddMessage(locale: Locale = appLocale()): String =
        choose("Добавить сообщение", "Add message", locale)
    fun actionWithoutMessage(locale: Locale = appLocale()): String =
        choose("Без сообщения", "Without message", locale)
    fun actionPrivacySettings(locale: Locale = appLocale()): String =
        choose("Настройки приватности", "Privacy settings", locale)

    fun searchLoading(locale: Locale = appLocale()): String = choose("Ищем…", "Searching…", locale)
    fun searchNewChatTitle(locale: Locale = appLocale()): String = choose("Новый чат", "New chat", locale)
    fun searchPromptNameOrUsername(locale: Locale = appLocale()): String =
        choose("Ник собеседника", "Contact username", locale)
    fun searchContacts(locale: Locale = appLocale()): String = choose("Контакты", "Contacts", locale)
    fun searchGlobal(locale: Locale = appLocale()): String = choose("Везде", "Everywhere", locale)
    /**
     * The wording matches channelByUsernameUserNotFound, except that this version has no final
     * period.
     */
    fun searchNotFound(locale: Locale = appLocale()): String =
        choose(
            "Пользователь с таким ником не найден",
            "No user with this username was found",
            locale,
        )
    fun openChatFailed(locale: Locale = appLocale()): String =
        choose("Не удалось открыть чат", "Failed to open chat", locale)
    fun groupCreated(locale: Locale = appLocale()): String =
        choose("Группа создана", "Group created", locale)
    fun channelCreated(locale: Locale = appLocale()): String =
        choose("Канал создан", "Channel created", locale)
    /**
     * The limits 3 and 5 are written into the text itself. Nothing in this object reads or checks
     * them, so the text must be edited by hand if the limits change.
     */
    fun groupLimitPlusRequired(locale: Locale = appLocale()): String =
        choose(
            "Достигнут лимит активных групп: 3 на обычном аккаунте и до 5 с подпиской Melrarix Plus.",
            "Active group limit reached: 3 for free accounts and up to 5 with Melrarix Plus.",
            locale,
        )

    /**
     * Same structure as groupLimitPlusRequired, but for channels, with 2 and 5 written into the
     * text.
     */
    fun channelLimitPlusRequired(locale: Locale = appLocale()): String =
        choose(
            "Достигнут лимит активных каналов: 2 на обычном аккаунте и до 5 с подпиской Melrarix Plus.",
            "Active channel limit reached: 2 for free accounts and up to 5 with Melrarix Plus.",
            locale,
        )
    fun newGroupTitle(locale: Locale = appLocale()): String = choose("Новая группа", "New group", locale)
    fun newGroupMessage(locale: Locale = appLocale()): String =
        choose("Введите название группы", "Enter the group name", locale)
    fun fieldName(locale: Locale = appLocale()): String = choose("Название", "Name", locale)
    fun newChannelTitle(locale: Locale = appLocale()): String = choose("Новый канал", "New channel", locale)
    fun channelAccessSection(locale: Locale = appLocale()): String =
        choose("Доступ", "Access", locale)
    fun channelTypeField(locale: Locale = appLocale()): String = choose("Тип", "Type", locale)
    fun channelVisibilityPublic(locale: Locale = appLocale()): String =
        choose("Открытый", "Public", locale)
    fun channelVisibilityPrivate(locale: Locale = appLocale()): String =
        choose("Закрытый", "Private", locale)
    /**
     * Maps each visibility option to its label. Because this `when` is an expression with no else
     * branch, it must cover every ChannelVisibilityOption value. Adding a value means adding a
     * branch here.
     */
    fun channelVisibility(option: ChannelVisibilityOption, locale: Locale = appLocale()): String = when (option) {
        ChannelVisibilityOption.Public -> channelVisibilityPublic(locale)
        ChannelVisibilityOption.Private -> channelVisibilityPrivate(locale)
    }
    /**
     * Every ChatsFolderFilter value needs its own branch. For example, ChatsFolderFilter.Chats
     * shows "Личные" in Russian but "Chats" in English. This function is internal, so it is
     * visible only inside the module.
     */
    internal fun folderTitle(folder: ChatsFolderFilter, locale: Locale = appLocale()): String = when (folder) {
        ChatsFolderFilter.All -> choose("Все", "All", locale)
        ChatsFolderFilter.Chats -> choose("Личные", "Chats", locale)
        ChatsFolderFilter.Channels -> choose("Каналы", "Channels", locale)
        ChatsFolderFilter.Groups -> choose("Группы", "Groups", locale)
    }
    /** A contact invite link's type as the server names it: ONE_TIME or REUSABLE. */
    fun contactInviteType(type: String?, locale: Locale = appLocale()): String = when (type) {
        "ONE_TIME" -> choose("Одноразовая", "One-time", locale)
        "REUSABLE" -> choose("Многоразовая", "Reusable", locale)
        else -> type.orEmpty()
    }
    /**
     * A label for a field that limits how many times an invite can be used. No limit value is part
     * of this text.
     */
    fun contactInviteMaxUses(locale: Locale = appLocale()): String =
        choose("Сколько раз можно использовать", "Number of uses", locale)
    fun actionPromoteAndLeave(locale: Locale = appLocale()): String =
        choose("Передать группу и выйти", "Hand over and leave", locale)
    /**
     * The hint shown under the Public option; channelVisibilityPrivateHint is its Private
     * counterpart.
     */
    fun channelVisibilityPublicHint(locale: Locale = appLocale()): String =
        choose(
            "Вступление без подтверждения. Максимальный охват.",
            "Join without approval. Maximum reach.",
            locale,
        )
    fun channelVisibilityPrivateHint(locale: Locale = appLocale()): String =
        choose(
            "Вступление после подтверждения. Больше контроля над аудиторией.",
            "Join after approval. More control over the audience.",
            locale,
        )
    fun channelDiscussionSection(locale: Locale = appLocale()): String =
        choose("Обсуждения", "Discussions", locale)
    fun channelCommentsToggle(locale: Locale = appLocale()): String =
        choose("Комментарии под постами", "Comments under posts", locale)
    fun contactByTokenTitle(locale: Locale = appLocale()): String =
        choose("Контакт по коду", "Contact by code", locale)
    fun joinChannelByUsernameTitle(locale: Locale = appLocale()): String =
        choose("Вступить в канал", "Join channel", locale)
    fun joinChannelByUsernameMessage(locale: Locale = appLocale()): String =
        choose(
            "Введите ник владельца канала. Далее откроется экран вступления со всеми проверками приватности и подписки.",
            "Enter the channel owner's username. Next, the join screen will open with privacy and subscription checks.",
            locale,
        )
    fun joinGroupByUsernameTitle(locale: Locale = appLocale()): String =
        choose("Вступить в группу", "Join group", locale)
    fun joinGroupByUsernameMessage(locale: Locale = appLocale()): String =
        choose(
            "Введите ник группы. Далее откроется экран вступления или отправки заявки, если группа приватная.",
            "Enter the group username. Next, the join or request screen will open if the group is private.",
            locale,
        )
    fun joinGroupByTokenTitle(locale: Locale = appLocale()): String =
        choose("Открыть приглашение", "Open invite", locale)
    fun joinGroupByTokenMessage(locale: Locale = appLocale()): String =
        choose(
            "Вставьте ссылку-приглашение или код. Для публичной группы или канала можно войти сразу, для приватных будет отправлена заявка.",
            "Paste an invite link or code. Public groups or channels can be joined immediately, while private ones send a request.",
            locale,
        )
    /**
     * Both languages get the same sample link, so the placeholder never changes with the locale.
     */
    fun groupInviteTokenPlaceholder(locale: Locale = appLocale()): String =
        choose("https://messenger.example/invite/...", "https://messenger.example/invite/...", locale)
    fun groupByUsernameNotFound(locale: Locale = appLocale()): String =
        choose("Группа с таким ником не найдена.", "No group with this username was found.", locale)
    fun groupByUsernameFailed(locale: Locale = appLocale()): String =
        choose("Не удалось открыть группу по нику.", "Failed to open the group by username.", locale)
    fun groupByTokenFailed(locale: Locale = appLocale()): String =
        choose("Не удалось открыть приглашение.", "Failed to open the invite.", locale)
    fun groupInviteTokenCopied(locale: Locale = appLocale()): String =
        choose("Ссылка приглашения скопирована.", "Invite link copied.", locale)
    fun groupInviteTokenFailed(locale: Locale = appLocale()): String =
        choose("Не удалось создать ссылку приглашения.", "Failed to create an invite link.", locale)
    /**
     * A generic noun for a group. The matching channel function, channelJoinPreviewFallback, says
     * "Community" instead.
     */
    fun groupJoinPreviewFallback(locale: Locale = appLocale()): String =
        choose("Группа", "Group", locale)
    fun groupJoinPreviewJoin(locale: Locale = appLocale()): String =
        choose("Вступить", "Join", locale)
    fun groupJoinPreviewOpen(locale: Locale = appLocale()): String =
        choose("Открыть", "Open", locale)
    /**
     * Identical to editDone and channelJoinPreviewDone. Each is a separate function, so editing
     * one does not change the others.
     */
    fun groupJoinPreviewDone(locale: Locale = appLocale()): String =
        choose("Готово", "Done", locale)
    fun groupJoined(locale: Locale = appLocale()): String =
        choose("Вы вступили в группу", "You joined the group", locale)
    fun groupJoinRequestSent(locale: Locale = appLocale()): String =
        choose("Заявка отправлена.", "Join request sent.", locale)
    fun groupJoinPreviewPendingTitle(locale: Locale = appLocale()): String =
        choose("Приватная группа", "Private group", locale)
    fun groupJoinPreviewPendingMessage(locale: Locale = appLocale()): String =
        choose(
            "Заявка отправлена. Подождите, пока администратор примет её. После принятия группа появится в ваших чатах.",
            "The request has been sent. Wait until an administrator approves it. After approval, the group will appear in your chats.",
            locale,
        )
    fun groupJoinPreviewJoinFailed(locale: Locale = appLocale()): String =
        choose("Не удалось вступить в группу.", "Failed to join the group.", locale)
    fun groupJoinPreviewBlocked(locale: Locale = appLocale()): String =
        choose("Эта группа сейчас недоступна.", "This group is unavailable right now.", locale)
    /**
     * Returns the same text as groupUsernamePlaceholder, which serves as both the field label and
     * the hint.
     */
    fun groupFieldUsername(locale: Locale = appLocale()): String =
        choose("Ник группы", "Group username", locale)
    fun groupUsernamePlaceholder(locale: Locale = appLocale()): String =
        choose("Ник группы", "Group username", locale)
    fun channelByUsernameUserNotFound(locale: Locale = appLocale()): String =
        choose("Пользователь с таким ником не найден.", "No user with this username was found.", locale)
    fun channelByUsernameNotFound(locale: Locale = appLocale()): String =
        choose("У этого пользователя нет канала для вступления.", "This user has no channel available to join.", locale)
    fun channelByUsernameFailed(locale: Locale = appLocale()): String =
        choose("Не удалось открыть канал по нику.", "Failed to open channel by username.", locale)
    /**
     * The channel join preview uses the word "community" throughout: fallback, pending title,
     * pending message and failure text.
     */
    fun channelJoinPreviewFallback(locale: Locale = appLocale()): String =
        choose("Сообщество", "Community", locale)
    fun channelJoinPreviewJoin(locale: Locale = appLocale()): String =
        choose("Вступить", "Join", locale)
    fun channelJoinPreviewOpen(locale: Locale = appLocale()): String =
        choose("Открыть", "Open", locale)
    fun channelJoinPreviewDone(locale: Locale = appLocale()): String =
        choose("Готово", "Done", locale)
    fun channelJoinPreviewPendingTitle(locale: Locale = appLocale()): String =
        choose("Приватное сообщество", "Private community", locale)
    fun channelJoinPreviewPendingMessage(locale: Locale = appLocale()): String =
        choose(
            "Запрос отправлен. Подождите, пока администратор примет заявку. После принятия сообщество появится в ваших чатах.",
            "The request has been sent. Wait until an administrator approves it. After approval, the community will appear in your chats.",
            locale,
        )
    fun channelJoinPreviewJoinFailed(locale: Locale = appLocale()): String =
        choose("Не удалось вступить в сообщество.", "Failed to join the community.", locale)
    fun channelJoinPreviewSubscriptionRequired(locale: Locale = appLocale()): String =
        choose("Для вступления нужна подписка.", "A subscription is required to join.", locale)
    fun channelJoinPreviewSubscribeFailed(locale: Locale = appLocale()): String =
        choose("Не удалось оформить подписку.", "Failed to subscribe.", locale)
    fun channelJoinPreviewSelectPlan(locale: Locale = appLocale()): String =
        choose("Выберите вариант подписки.", "Select a subscription option.", locale)
    /**
     * The star emoji is part of the string in both languages.
     */
    fun channelJoinPreviewNotEnoughStars(locale: Locale = appLocale()): String =
        choose("Недостаточно ⭐ для подписки.", "Not enough ⭐ for subscription.", locale)

    /**
     * Russian plural rule. The 11..14 check comes first, so 11 and 112 give "подписчиков" even
     * though they end in 1 or 2. After that, 1 and 21 give "подписчик"; 3 and 24 give
     * "подписчика"; 0, 5 and 100 give "подписчиков". Kotlin's % keeps the dividend's sign, so -1 %
     * 10 is -1 and a negative count falls to the else branch.
     */
    fun subscribersWord(count: Int, locale: Locale = appLocale()): String = if (isRussian(locale)) {
        when {
            count % 100 in 11..14 -> "подписчиков"
            count % 10 == 1 -> "подписчик"
            count % 10 in 2..4 -> "подписчика"
            else -> "подписчиков"
        }
    } else {
        // English has one singular: only exactly 1 gives "subscriber". Zero and negative counts
        // give "subscribers".
        if (count == 1) "subscriber" else "subscribers"
    }

    /**
     * Same Russian rule as subscribersWord. For example, 12 gives "участников", 22 gives
     * "участника" and 31 gives "участник".
     */
    fun membersWord(count: Int, locale: Locale = appLocale()): String = if (isRussian(locale)) {
        when {
            count % 100 in 11..14 -> "участников"
            count % 10 == 1 -> "участник"
            count % 10 in 2..4 -> "участника"
            else -> "участников"
        }
    } else {
        if (count == 1) "member" else "members"
    }

    /**
     * Same rule again. For example, 5 gives "дней", 2 gives "дня", 101 gives "день" and 111 gives
     * "дней".
     */
    fun daysWord(count: Int, locale: Locale = appLocale()): String = if (isRussian(locale)) {
        when {
            count % 100 in 11..14 -> "дней"
            count % 10 == 1 -> "день"
            count % 10 in 2..4 -> "дня"
            else -> "дней"
        }
    } else {
        if (count == 1) "day" else "days"
    }

    /**
     * Both templates call daysWord, so it runs twice per call. Example: 5 gives "Грейс-период: 5
     * дней" or "Grace period: 5 days"; 1 gives "… 1 день" or "… 1 day".
     */
    fun channelGracePeriod(count: Int, locale: Locale = appLocale()): String =
        choose(
            "Грейс-период: $count ${daysWord(count, locale)}",
            "Grace period: $count ${daysWord(count, locale)}",
            locale,
        )

    fun attachMessageTitle(locale: Locale = appLocale()): String =
        choose("Прикрепить сообщение к запросу?", "Attach a message to the request?", locale)
    fun attachMessageBody(locale: Locale = appLocale()): String =
        choose(
            "Короткое сообщение поможет собеседнику понять, кто вы.",
            "A short message helps the other person understand who you are.",
            locale,
        )
    fun requestMessageTitle(locale: Locale = appLocale()): String =
        choose("Сообщение к запросу", "Request message", locale)
    fun requestMessageBody(locale: Locale = appLocale()): String =
        choose(
            "Сообщение будет видно получателю запроса.",
            "The message will be visible to the request recipient.",
            locale,
        )
    fun requestMessagePlaceholder(locale: Locale = appLocale()): String =
        choose("Сообщение", "Message", locale)

    /**
     * The text depends on ironCircleEnabled. When true, it says only a bare request can be sent.
     * When false, it describes request-based chat creation and adds a closing paragraph pointing
     * to privacy settings. Both versions state a fixed 5-day validity.
     */
    fun tokenRequestInfo(ironCircleEnabled: Boolean, locale: Locale = appLocale()): String =
        if (ironCircleEnabled) {
            // trimIndent removes the shared leading indentation and the blank first and last lines
            // of the raw string. Each remaining line break stays a real newline in the text.
            choose(
                """
                    Вы можете отправить запрос по коду собеседника.
                    В режиме KSMP IronCircle сообщение прикрепить нельзя — отправляется только запрос. Чат появится после взаимного запроса.
                    Запрос действует 5 дней.
                """.trimIndent(),
                """
                    You can send a request by the contact code.
                    In KSMP IronCircle mode, a message cannot be attached — only a request is sent. The chat will appear after a mutual request.
                    The request is valid for 5 days.
                """.trimIndent(),
                locale,
            )
        } else {
            // trimIndent ignores blank lines when it measures indentation and keeps them. The
            // empty line therefore stays as a paragraph break before the final sentence.
            choose(
                """
                    Вы можете создать чат по коду собеседника.
                    Получатель должен принять запрос или отправить свой — при взаимном запросе чат создаётся автоматически.
                    Запрос действует 5 дней.

                    Хотите скрыть код? Включите KSMP IronCircle в настройках приватности.
                """.trimIndent(),
                """
                    You can create a chat by the contact code.
                    The recipient must accept the request or send their own — the chat is created automatically after a mutual request.
                    The request is valid for 5 days.

                    Want to hide the code? Enable KSMP IronCircle in privacy settings.
                """.trimIndent(),
                locale,
            )
        }

    fun contactIntroTitle(locale: Locale = appLocale()): String =
        choose("Создание чата", "Create chat", locale)
    fun contactIntroBody(locale: Locale = appLocale()): String =
        choose(
            "Создание чата по нику или коду — это запрос. Чат появится только после подтверждения, поэтому важно уважать личные границы собеседника.",
            "Creating a chat by username or code is a request. The chat appears only after confirmation, so it is important to respect the other person's boundaries.",
            locale,
        )
    fun contactIntroSectionHow(locale: Locale = appLocale()): String =
        choose("Как это работает", "How it works", locale)
    fun contactIntroSectionPrivacy(locale: Locale = appLocale()): String =
        choose("Приватность", "Privacy", locale)
    fun contactIntroSectionRules(locale: Locale = appLocale()): String =
        choose("Правила общения", "Communication rules", locale)

    fun groupIntroTitle(locale: Locale = appLocale()): String =
        choose("Создание группы", "Create group", locale)
    fun groupIntroBody(locale: Locale = appLocale()): String =
        choose(
            "Группа — это совместное пространство общения. Перед созданием убедитесь, что понимаете правила и готовы поддерживать порядок.",
            "A group is a shared communication space. Before creating one, make sure you understand the rules and are ready to keep order.",
            locale,
        )
    fun groupIntroWhat(locale: Locale = appLocale()): String =
        choose("Что такое группа", "What is a group", locale)
    fun groupIntroRules(locale: Locale = appLocale()): String =
        choose("Правила общения", "Communication rules", locale)
    fun groupIntroSafety(locale: Locale = appLocale()): String =
        choose("Безопасность и ответственность", "Safety and responsibility", locale)

    fun channelIntroTitle(locale: Locale = appLocale()): String =
        choose("Создание канала", "Create channel", locale)
    fun channelIntroBody(locale: Locale = appLocale()): String =
        choose(
            "Канал — это публичная площадка. Важно соблюдать правила и уважать аудиторию, чтобы сохранить доверие и безопасность.",
            "A channel is a public space. It is important to follow the rules and respect the audience to preserve trust and safety.",
            locale,
        )
    fun channelIntroTypes(locale: Locale = appLocale()): String =
        choose("Типы каналов", "Channel types", locale)
    fun channelIntroRules(locale: Locale = appLocale()): String =
        choose("Правила создания и ведения", "Creation and management rules", locale)
    fun channelIntroPlatform(locale: Locale = appLocale()): String =
        choose("Правила площадки", "Platform rules", locale)
    fun channelIntroResponsibility(locale: Locale = appLocale()): String =
        choose("Ответственность", "Responsibility", locale)

    fun codeRequests(locale: Locale = appLocale()): String =
        choose("Запросы по коду", "Code requests", locale)
    fun nicknameRequests(locale: Locale = appLocale()): String =
        choose("Запросы по нику", "Nickname requests", locale)
    fun groupRequests(locale: Locale = appLocale()): String =
        choose("Запросы в группы", "Group requests", locale)
    /**
     * Shown when the same mode that tokenRequestInfo describes is enabled, in place of the three
     * request lists above.
     */
    fun requestsHiddenByIronCircle(locale: Locale = appLocale()): String =
        choose(
            "KSMP IronCircle включён — запросы по нику, коду и в группы скрыты",
            "KSMP IronCircle is enabled — nickname, code, and group requests are hidden",
            locale,
        )
    fun codeRequestsEmpty(locale: Locale = appLocale()): String =
        choose("Запросов по коду пока нет", "No code requests yet", locale)
    fun codeRequestsHint(locale: Locale = appLocale()): String =
        choose(
            "Когда кто-то отправит запрос на чат по токену, он появится здесь.",
            "When someone sends a chat request by token, it will appear here.",
            locale,
        )
    fun nicknameRequestsHint(locale: Locale = appLocale()): String =
        choose(
            "Здесь отображаются чаты, начатые через ваш ник или публичный профиль.",
            "Chats started through your username or public profile appear here.",
            locale,
        )
    fun groupRequestsHint(locale: Locale = appLocale()): String =
        choose(
            "Здесь отображаются приглашения в группы, отправленные вам по нику, коду или ссылке.",
            "Group invitations sent to you by username, code, or link appear here.",
            locale,
        )

    fun nicknameRequestPreview(locale: Locale = appLocale()): String =
        choose(
            "Чат создан через ваш ник или публичный профиль.",
            "This chat was created via your username or public profile.",
            locale,
        )
    fun nicknameRequestUntrustedHint(locale: Locale = appLocale()): String =
        choose(
            "Откройте чат и подтвердите доверие, чтобы включить медиа.",
            "Open the chat and mark it as trusted to enable media.",
            locale,
        )
    /**
     * The counterpart of nicknameRequestUntrustedHint, shown once the chat is trusted. It points
     * to moving the chat with promoteLoginRequestTitle/Message.
     */
    fun nicknameRequestTrustedHint(locale: Locale = appLocale()): String =
        choose(
            "Медиа уже доступны. Нажмите зелёный плюс, чтобы перенести чат в основные.",
            "Media is already available. Tap the green plus to move the chat to the main list.",
            locale,
        )
    fun trustedRequestReady(locale: Locale = appLocale()): String =
        choose("Готов", "Ready", locale)
    fun promoteLoginRequestTitle(locale: Locale = appLocale()): String =
        choose(
            "Перенести в основные чаты?",
            "Move to the main chats?",
            locale,
        )
    /**
     * A confirmation message paired with promoteLoginRequestTitle. It describes the move to the
     * main list that addToMain labels.
     */
    fun promoteLoginRequestMessage(locale: Locale = appLocale()): String =
        choose(
            "Чат станет доверенным и появится в основном списке. После этого станут доступны звонки и остальные возможности обычного диалога.",
            "The chat will become trusted and appear in the main list. After that, calls and the rest of the regular chat features will be available.",
            locale,
        )
    fun joinGroupAction(locale: Locale = appLocale()): String =
        choose("Вступить", "Join", locale)
    fun groupInviteAcceptTitle(locale: Locale = appLocale()): String =
        choose("Вступить в группу?", "Join the group?", locale)
    /**
     * groupName is inserted as given, inside literal double quotes, with no escaping or length
     * limit. An empty name produces a pair of empty quotes.
     */
    fun groupInviteAcceptMessage(groupName: String, locale: Locale = appLocale()): String =
        choose(
            "После подтверждения группа \"$groupName\" появится в ваших чатах.",
            "After confirmation, \"$groupName\" will appear in your chats.",
            locale,
        )
    fun addToMain(locale: Locale = appLocale()): String =
        choose("В основные", "Move to main", locale)
    fun trustPromptTitle(locale: Locale = appLocale()): String =
        choose("Добавить в доверенные?", "Add to trusted?", locale)
    /**
     * Says the chat stays among username requests after being trusted. This differs from
     * promoteLoginRequestMessage, which moves it to the main list.
     */
    fun trustPromptMessage(locale: Locale = appLocale()): String =
        choose(
            "Доверенный чат позволяет отправлять фото, видео, голосовые и файлы. Чат останется в запросах по нику и будет закреплён. Позже вы сможете перенести его в основной список.",
            "A trusted chat allows sending photos, videos, voice messages, and files. The chat will remain in username requests and stay pinned. You can move it to the main list later.",
            locale,
        )
    fun trustPromptAction(locale: Locale = appLocale()): String =
        choose("Добавить", "Add", locale)
    fun trustEnabled(locale: Locale = appLocale()): String =
        choose("Чат отмечен как доверенный. Теперь доступны медиа.", "The chat is now trusted. Media is available.", locale)
    fun mediaRestrictedUntilTrusted(locale: Locale = appLocale()): String =
        choose("Медиа доступны только после перевода чата в доверенные.", "Media is available only after the chat is marked as trusted.", locale)

    fun knowContact(locale: Locale = appLocale()): String =
        choose("Вы знаете этого собеседника?", "Do you know this contact?", locale)
    fun actionYes(locale: Locale = appLocale()): String = choose("Да", "Yes", locale)
    fun actionNo(locale: Locale = appLocale()): String = choose("Нет", "No", locale)
    fun createMutualChatTitle(locale: Locale = appLocale()): String =
        choose("Создать взаимный чат?", "Create mutual chat?", locale)
    /**
     * Paragraphs are separated by explicit "\n\n" inside a normal string literal, not by a trimmed
     * raw string.
     */
    fun createMutualChatMessage(locale: Locale = appLocale()): String =
        choose(
            "Вы подтверждаете, что знаете этого собеседника и согласны создать взаимный чат. После подтверждения чат появится в основном списке.\n\nПрофиль для такого чата по умолчанию останется скрытым.\n\nПосле входа в чат вам будет предложено указать локальное имя для собеседника.",
            "You confirm that you know this contact and agree to create a mutual chat. After confirmation, the chat will appear in the main list.\n\nThe profile for this chat will remain hidden by default.\n\nAfter entering the chat, you will be prompted to set a local name for the contact.",
            locale,
        )
    fun actionCreateChat(locale: Locale = appLocale()): String =
        choose("Создать чат", "Create chat", locale)
    fun requestSent(locale: Locale = appLocale()): String =
        choose("Запрос отправлен. Подождите подтверждения.", "Request sent. Wait for confirmation.", locale)
    fun chatCreated(locale: Locale = appLocale()): String =
        choose("Чат создан", "Chat created", locale)
    fun sendFailed(locale: Locale = appLocale()): String =
        choose("Не удалось отправить запрос", "Failed to send request", locale)
    fun updateChatFailed(locale: Locale = appLocale()): String =
        choose("Не удалось обновить чат", "Failed to update chat", locale)

    /**
     * Paired with deleteDmMessage, which states that deletion affects both participants and cannot
     * be undone.
     */
    fun deleteDmTitle(locale: Locale = appLocale()): String =
        choose("Удалить чат у обоих?", "Delete chat for both?", locale)
    fun deleteDmMessage(locale: Locale = appLocale()): String =
        choose(
            "Чат будет удалён у обоих участников вместе со всеми сообщениями и медиа. Действие безвозвратно.",
            "The chat will be deleted for both participants together with all messages and media. This action cannot be undone.",
            locale,
        )

    fun noChatsTitle(locale: Locale = appLocale()): String =
        choose("Чатов пока нет", "No chats yet", locale)

    fun nothingFound(locale: Locale = appLocale()): String =
        choose("Ничего не найдено", "Nothing found", locale)

    fun emptySubtitle(locale: Locale = appLocale()): String =
        choose("Начните переписку, и она появится здесь.", "Start a conversation and it will appear here.", locale)

    fun searchFallback(locale: Locale = appLocale()): String =
        choose("Попробуйте другой ник или фразу.", "Try a different name or phrase.", locale)

    /**
     * Also returned by formatChatTimestamp for timestamps that fall on the previous calendar day.
     */
    fun yesterday(locale: Locale = appLocale()): String = choose("Вчера", "Yesterday", locale)

    fun fallbackDialog(locale: Locale = appLocale()): String = choose("Диалог", "Dialog", locale)
    fun fallbackNoName(locale: Locale = appLocale()): String = choose("Без имени", "No name", locale)
    /**
     * Lowercase in both languages, for use inside other text such as roleFormat.
     */
    fun fallbackMemberRole(locale: Locale = appLocale()): String = choose("участник", "member", locale)

    /**
     * role is inserted as given and not translated; only the "Роль:"/"Role:" prefix changes with
     * the locale.
     */
    fun roleFormat(role: String, locale: Locale = appLocale()): String =
        choose("Роль: $role", "Role: $role", locale)

    fun previewMessage(locale: Locale = appLocale()): String = choose("Сообщение", "Message", locale)
    fun previewAttachment(locale: Locale = appLocale()): String = choose("Вложение", "Attachment", locale)
    /**
     * Example: preview "Hi" gives "Вы: Hi" or "You: Hi".
     */
    fun youPrefix(preview: String, locale: Locale = appLocale()): String =
        choose("Вы: $preview", "You: $preview", locale)

    /**
     * The format is the same in both languages. The locale only matters to the helper calls that
     * produced sender and preview.
     */
    fun senderPrefix(sender: String, preview: String, locale: Locale = appLocale()): String =
        choose("$sender: $preview", "$sender: $preview", locale)

    /**
     * Returns null for null, blank or unparseable input, so callers must handle a missing label.
     * The date is compared in the system time zone. The locale only changes formatting and where a
     * week starts.
     */
    fun formatChatTimestamp(raw: String?, locale: Locale = appLocale()): String? {
        // Short-circuits null and whitespace-only input before any parsing is attempted.
        if (raw.isNullOrBlank()) return null
        // Wraps both parsing and formatting, so any DateTimeException or other failure here
        // becomes null instead of escaping.
        return runCatching {
            // runCatching is inline, so this `return null` exits formatChatTimestamp directly, not
            // just the lambda.
            val time = parseLocalChatDateTime(raw) ?: return null
            // Uses the same zone that parseLocalChatDateTime converts to. "Today" and the message
            // date are therefore compared as dates on the same local calendar.
            val today = ZonedDateTime.now(ZoneId.systemDefault()).toLocalDate()
            val date = time.toLocalDate()
            // The branches are checked from the narrowest to the widest, and the first match wins.
            // A message from the previous day that also falls in the current week shows
            // "Yesterday", not a weekday. Dates later than today are not special-cased, so they
            // fall into the week, year or full-date branches.
            when {
                // Uses the locale's short time style. Russian gives a 24-hour form such as
                // "14:05"; Locale.US gives a form such as "2:05 PM".
                date == today ->
                    time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale))
                date == today.minusDays(1) -> yesterday(locale)
                // Dates earlier in the current week, but at least two days ago, show a weekday
                // abbreviation.
                isSameWeek(date, today, locale) ->
                    time.format(DateTimeFormatter.ofPattern("EEE", locale)).replace(".", "")
                // Within the current calendar year, only the two-digit day and month are shown,
                // separated by a period, in both languages.
                date.year == today.year -> time.format(DateTimeFormatter.ofPattern("dd.MM", locale))
                else -> time.format(DateTimeFormatter.ofPattern("dd.MM.yyyy", locale))
            }
        }.getOrNull()
    }

    /**
     * Accepts a timestamp with an explicit offset, or a UTC instant, and converts it to the system
     * zone. A date-time with no offset, or any other text, gives null.
     */
    private fun parseLocalChatDateTime(raw: String): ZonedDateTime? {
        // The first attempt accepts ISO offset date-time forms, for example one ending in "+03:00"
        // or "Z".
        val instant = runCatching {
            OffsetDateTime.parse(raw).toInstant()
        }.getOrElse {
            runCatching { Instant.parse(raw) }.getOrNull()
        } ?: return null
        // Converts the absolute instant to local wall-clock time. A late-evening UTC time can land
        // on the next local day, which changes which branch formatChatTimestamp takes.
        return instant.atZone(ZoneId.systemDefault())
    }

    /**
     * Two dates are in the same week when both the week number and the week-based year match under
     * the locale's rules. Monday starts the week for ru-RU and Sunday for Locale.US, so the same
     * pair of dates can match for one locale and not the other.
     */
    private fun isSameWeek(date: LocalDate, reference: LocalDate, locale: Locale): Boolean {
        // Builds the week definition from the locale: its first day of the week and the minimum
        // number of days in the first week.
        val fields = WeekFields.of(locale)
        // Comparing only the week number would match the same week number in different years, so a
        // date a year old would show as a weekday. Checking the week-based year prevents this. It
        // also keeps late-December and early-January dates together when they belong to the same
        // week.
        return date.get(fields.weekOfWeekBasedYear()) == reference.get(fields.weekOfWeekBasedYear()) &&
            date.get(fields.weekBasedYear()) == reference.get(fields.weekBasedYear())
    }
}
