/*
 * Supplies the Russian or English text for the profile settings screens and their subpages. Every
 * function other than choose is a one-line wrapper that passes a fixed Russian literal, a fixed
 * English literal and a locale to choose, which returns one of the two. The locale argument
 * defaults to the JVM default locale, read afresh on each call, so the object holds no mutable
 * state and its only shared input is that default. The wrappers fall into main-menu row titles
 * with subtitles, upper-case section headers, and labels, hints and notices for single settings
 * pages.
 */
package com.melrarix.app.ui.profile

import java.util.Locale

object ProfileSettingsL10n {
    /**
     * The getter runs on every access and nothing is cached, so each call that leaves out its
     * locale argument reads Locale.getDefault() at that moment. A change of the default locale
     * therefore shows up on the very next call, with no reset or reload needed.
     */
    private val locale: Locale
        get() = Locale.getDefault()

    // Russian text for any "ru*" language, English for everything else.
    fun choose(ru: String, en: String, locale: Locale = this.locale): String {
        // Lowercasing with the fixed Locale.US rules keeps the comparison independent of the
        // default locale, whose own case rules (for example the Turkish dotted and dotless i)
        // could otherwise change how letters map. The normalized code is then tested for the "ru"
        // prefix.
        return if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en
    }

    /**
     * Each wrapper forwards its locale argument unchanged to choose. For example,
     * title(Locale("ru")) returns the Russian settings title and title(Locale.ENGLISH) the English
     * one. A screen that passes one explicit locale to every call gets all its text in a single
     * language.
     */
    fun title(locale: Locale = this.locale): String = choose("Настройки", "Settings", locale)
    /**
     * Functions up to aboutAppSubtitle come in pairs: a name and the same name with a Subtitle
     * suffix. Each pair holds a row title and a one-line summary of what the row contains.
     */
    fun accountSecurity(locale: Locale = this.locale): String = choose("Аккаунт и безопасность", "Account and security", locale)
    fun accountSecuritySubtitle(locale: Locale = this.locale): String = choose("Почта, вход, сеансы, удаление", "Email, login, sessions, deletion", locale)
    fun privacy(locale: Locale = this.locale): String = choose("KSMP IronCircle и приватность", "KSMP IronCircle and privacy", locale)
    fun privacySubtitle(locale: Locale = this.locale): String = choose("Приватность, видимость, код контакта", "Privacy, visibility, contact code", locale)
    /**
     * Brand name: both branches hold the same text, so the result is identical for every locale.
     * The same holds for the other Melrarix product titles in this object.
     */
    fun safeKid(locale: Locale = this.locale): String = choose("Melrarix SafeKid", "Melrarix SafeKid", locale)
    /**
     * Unlike the brand title above it, this subtitle is translated, so a row built from the pair
     * shows an unchanged brand name above localized text.
     */
    fun safeKidSubtitle(locale: Locale = this.locale): String = choose("Доступ и защитные сценарии", "Access and protection flows", locale)
    /**
     * The function name and the text differ: hearts returns the wallet brand text. heartsTitle and
     * heartsWalletTitle return the same string, but each holds its own literal, so editing one
     * does not change the others.
     */
    fun hearts(locale: Locale = this.locale): String = choose("Melrarix Wallet", "Melrarix Wallet", locale)
    fun heartsSubtitle(locale: Locale = this.locale): String = choose("Кошелёк, донаты, история", "Wallet, donations, history", locale)
    fun creatorProgram(locale: Locale = this.locale): String = choose("Melrarix Early Creator Program", "Melrarix Early Creator Program", locale)
    fun creatorProgramSubtitle(locale: Locale = this.locale): String = choose("Ограниченный фонд для авторов", "Limited creator fund", locale)
    fun style(locale: Locale = this.locale): String = choose("Melrarix Style", "Melrarix Style", locale)
    fun styleSubtitle(locale: Locale = this.locale): String = choose("Профиль, чат и FindME", "Profile, chat and FindME", locale)
    fun inviteFriends(locale: Locale = this.locale): String = choose("Пригласить друзей", "Invite friends", locale)
    fun inviteFriendsSubtitle(locale: Locale = this.locale): String = choose("Бонусы за приглашения", "Bonuses for invitations", locale)
    fun subscription(locale: Locale = this.locale): String = choose("Подписка", "Subscription", locale)
    fun subscriptionSubtitle(locale: Locale = this.locale): String = choose("План, преимущества и платежи", "Plan, benefits and billing", locale)
    fun notifications(locale: Locale = this.locale): String = choose("Уведомления", "Notifications", locale)
    fun notificationsSubtitle(locale: Locale = this.locale): String = choose("Активность профиля, Whisper, чаты, система", "Profile activity, Whisper, chats, system", locale)
    fun targetFeed(locale: Locale = this.locale): String = choose("Melrarix TargetFeed", "Melrarix TargetFeed", locale)
    fun targetFeedSubtitle(locale: Locale = this.locale): String = choose("Публикации и медиа", "Publications and media", locale)
    fun appearance(locale: Locale = this.locale): String = choose("Оформление и интерфейс", "Appearance and interface", locale)
    /**
     * The arguments are spread over several lines only for length; the call goes through choose
     * exactly like the one-line wrappers.
     */
    fun appearanceSubtitle(locale: Locale = this.locale): String = choose(
        "Тема, оформление, ритм интерфейса",
        "Theme, appearance and interface rhythm",
        locale
    )
    fun whisperSecurity(locale: Locale = this.locale): String = choose("Whisper и безопасность", "Whisper and security", locale)
    fun whisperSecuritySubtitle(locale: Locale = this.locale): String = choose("Звонки, резервный вход и шифрование", "Calls, reserve entry and encryption", locale)
    fun melrarixLive(locale: Locale = this.locale): String = choose("Melrarix Live", "Melrarix Live", locale)
    fun melrarixLiveSubtitle(locale: Locale = this.locale): String = choose("OBS и стриминг", "OBS and streaming", locale)
    fun melrarixRooms(locale: Locale = this.locale): String = choose("Melrarix Rooms", "Melrarix Rooms", locale)
    fun melrarixRoomsSubtitle(locale: Locale = this.locale): String = choose("Комнаты и митинги", "Rooms and meetings", locale)
    fun storageData(locale: Locale = this.locale): String = choose("Память и данные", "Storage and data", locale)
    fun storageDataSubtitle(locale: Locale = this.locale): String = choose("Сеть, кэш и автозагрузка", "Network, cache and auto-download", locale)
    fun languageRegion(locale: Locale = this.locale): String = choose("Язык и регион", "Language and region", locale)
    fun languageRegionSubtitle(locale: Locale = this.locale): String = choose(
        "Язык приложения, формат даты, регион",
        "App language, date format, region",
        locale
    )
    fun aboutApp(locale: Locale = this.locale): String = choose("О приложении", "About", locale)
    fun aboutAppSubtitle(locale: Locale = this.locale): String = choose("Версия, документы, поддержка", "Version, documents, support", locale)

    /**
     * Section headers are stored already in capitals in both languages, and no case conversion
     * happens at run time. A new header has to be written in capitals by hand to look like these.
     */
    fun sectionProfileData(locale: Locale = this.locale): String = choose("ДАННЫЕ ПРОФИЛЯ", "PROFILE DATA", locale)
    fun sectionSecurity(locale: Locale = this.locale): String = choose("БЕЗОПАСНОСТЬ", "SECURITY", locale)
    fun sectionSecurityCenter(locale: Locale = this.locale): String = choose("ЦЕНТР БЕЗОПАСНОСТИ", "SECURITY CENTER", locale)
    fun sectionDangerZone(locale: Locale = this.locale): String = choose("ОПАСНАЯ ЗОНА", "DANGER ZONE", locale)
    fun sectionVisibility(locale: Locale = this.locale): String = choose("ПУБЛИКАЦИИ И ВИДИМОСТЬ", "PUBLICATION AND VISIBILITY", locale)
    fun sectionCurrentConnection(locale: Locale = this.locale): String = choose("ТЕКУЩЕЕ ПОДКЛЮЧЕНИЕ", "CURRENT CONNECTION", locale)
    fun sectionKeys(locale: Locale = this.locale): String = choose("КЛЮЧИ", "KEYS", locale)
    fun sectionMode(locale: Locale = this.locale): String = choose("РЕЖИМ", "MODE", locale)
    fun sectionLookAndFeel(locale: Locale = this.locale): String = choose("ВНЕШНИЙ ВИД", "LOOK AND FEEL", locale)
    fun sectionStorage(locale: Locale = this.locale): String = choose("ПАМЯТЬ", "STORAGE", locale)
    fun sectionNetworkData(locale: Locale = this.locale): String = choose("СЕТЬ И ДАННЫЕ", "NETWORK AND DATA", locale)
    /**
     * The notification headers run in this order: system level, profile activity, Whisper, groups
     * and chats, then service notices. The labels further down follow the same order.
     */
    fun sectionSystemNotifications(locale: Locale = this.locale): String = choose("СИСТЕМНЫЙ УРОВЕНЬ", "SYSTEM LEVEL", locale)
    fun sectionProfileActivity(locale: Locale = this.locale): String = choose("АКТИВНОСТЬ ПРОФИЛЯ", "PROFILE ACTIVITY", locale)
    /**
     * Both branches hold the same upper-case text, so this header reads the same in every locale
     * even though it is a section header rather than a product title.
     */
    fun sectionWhisperNotifications(locale: Locale = this.locale): String = choose("WHISPER", "WHISPER", locale)
    fun sectionGroupNotifications(locale: Locale = this.locale): String = choose("ГРУППЫ И ЧАТЫ", "GROUPS AND CHATS", locale)
    fun sectionServiceNotifications(locale: Locale = this.locale): String = choose("СИСТЕМНЫЕ", "SYSTEM", locale)
    fun sectionLanguage(locale: Locale = this.locale): String = choose("ЯЗЫК", "LANGUAGE", locale)
    fun sectionRegion(locale: Locale = this.locale): String = choose("РЕГИОН И ФОРМАТЫ", "REGION AND FORMATS", locale)
    fun sectionAbout(locale: Locale = this.locale): String = choose("ИНФОРМАЦИЯ", "INFORMATION", locale)
    fun sectionSupport(locale: Locale = this.locale): String = choose("ПОДДЕРЖКА И ДОКУМЕНТЫ", "SUPPORT AND DOCUMENTS", locale)
    /**
     * Heading text that goes with placeholderReady and placeholderLater at the end of the object;
     * the three are plain literals with no link between them in code.
     */
    fun sectionPlaceholder(locale: Locale = this.locale): String = choose("СОСТОЯНИЕ ПЕРЕНОСА", "PORT STATUS", locale)

    fun email(locale: Locale = this.locale): String = choose("Электронная почта", "Email", locale)
    fun phone(locale: Locale = this.locale): String = choose("Номер телефона", "Phone number", locale)
    /**
     * The Russian short forms in notAdded and notCreated are masculine. They agree with masculine
     * nouns such as those in phone and contactCode, and a feminine noun would need a different
     * ending.
     */
    fun notAdded(locale: Locale = this.locale): String = choose("Не добавлен", "Not added", locale)
    fun contactCode(locale: Locale = this.locale): String = choose("Код контакта", "Contact code", locale)
    fun notCreated(locale: Locale = this.locale): String = choose("Не создан", "Not created", locale)
    fun editProfile(locale: Locale = this.locale): String = choose("Редактировать профиль", "Edit profile", locale)
    fun editProfileHint(locale: Locale = this.locale): String = choose("Имя, ник и био", "Name, username and bio", locale)
    fun shareProfile(locale: Locale = this.locale): String = choose("Поделиться профилем", "Share profile", locale)
    fun shareProfileHint(locale: Locale = this.locale): String = choose("Ссылка, быстрый переход и ник", "Link, deep link and handle", locale)
    fun emailVerification(locale: Locale = this.locale): String = choose("Подтверждение почты", "Email verification", locale)
    fun twoFactor(locale: Locale = this.locale): String = choose("Двухфакторная аутентификация", "Two-factor authentication", locale)
    fun loginMethods(locale: Locale = this.locale): String = choose("Способы входа", "Login methods", locale)
    /**
     * Both branches hold the same word, so the locale makes no difference here. This function
     * stays separate from email(), whose Russian text is longer.
     */
    fun loginMethodsEmail(locale: Locale = this.locale): String = choose("Email", "Email", locale)
    fun changePassword(locale: Locale = this.locale): String = choose("Сменить пароль", "Change password", locale)
    fun changePasswordHint(locale: Locale = this.locale): String = choose("Через код из электронной почты", "Using a code from your email", locale)
    fun activeSessions(locale: Locale = this.locale): String = choose("Активные сеансы", "Active sessions", locale)
    fun activeSessionsHint(locale: Locale = this.locale): String = choose("Устройства, входы, история", "Devices, logins, history", locale)
    fun deleteAccount(locale: Locale = this.locale): String = choose("Удалить аккаунт", "Delete account", locale)
    fun deleteAccountHint(locale: Locale = this.locale): String = choose("Удалить профиль и данные навсегда", "Delete profile and data permanently", locale)
    /**
     * Generic on/off state words that are not tied to any single setting. Each call picks its
     * language on its own, so a screen showing both gets matching languages only if it uses the
     * same locale for both.
     */
    fun enabled(locale: Locale = this.locale): String = choose("Включено", "Enabled", locale)
    fun disabled(locale: Locale = this.locale): String = choose("Выключено", "Disabled", locale)
    fun logout(locale: Locale = this.locale): String = choose("Выйти из профиля", "Sign out", locale)
    /**
     * The label and its hint are separate functions, so either can be shown without the other. The
     * hint is a full sentence ending in a period, unlike the short row label.
     */
    fun logoutHint(locale: Locale = this.locale): String = choose(
        "Выйти из текущего аккаунта на этом устройстве.",
        "Sign out of the current account on this device.",
        locale
    )

    fun privacyIronCircleTitle(locale: Locale = this.locale): String = choose("KSMP IronCircle", "KSMP IronCircle", locale)
    /**
     * The On and Off texts describe the two states of one switch. Both are full sentences, and
     * each begins with a state word that agrees in Russian with the masculine name above.
     */
    fun privacyIronCircleOn(locale: Locale = this.locale): String = choose(
        "Включён. Запросы видны только во взаимном сценарии.",
        "Enabled. Requests are visible only in mutual mode.",
        locale
    )
    fun privacyIronCircleOff(locale: Locale = this.locale): String = choose(
        "Выключен. Обычные входящие запросы доступны.",
        "Disabled. Regular incoming requests are available.",
        locale
    )
    fun contentRules(locale: Locale = this.locale): String = choose("Правила контента", "Content rules", locale)
    fun contentRulesHint(locale: Locale = this.locale): String = choose(
        "Быстрый доступ к правилам публикаций.",
        "Quick access to publishing rules.",
        locale
    )
    /**
     * connectionNormal, connectionReserve and connectionAskEveryLaunch are three option labels
     * under the connectionMode heading. connectionEndpoint labels the current server address.
     */
    fun connectionMode(locale: Locale = this.locale): String = choose("Режим подключения", "Connection mode", locale)
    fun connectionEndpoint(locale: Locale = this.locale): String = choose("Текущий адрес сервера", "Current endpoint", locale)
    fun connectionNormal(locale: Locale = this.locale): String = choose("Обычный", "Normal", locale)
    fun connectionReserve(locale: Locale = this.locale): String = choose("Резервный", "Reserve", locale)
    fun connectionAskEveryLaunch(locale: Locale = this.locale): String = choose("Спрашивать при запуске", "Ask on launch", locale)
    /**
     * Same text in both branches, and shorter than the safeKid row title above, which adds the
     * brand prefix.
     */
    fun safeKidTitle(locale: Locale = this.locale): String = choose("SafeKid", "SafeKid", locale)
    fun safeKidControlTitle(locale: Locale = this.locale): String = choose("Контроль доступа", "Access control", locale)
    fun safeKidControlSubtitle(locale: Locale = this.locale): String = choose(
        "Код доступа, ограничения и защитные сценарии.",
        "Access code, restrictions, and protection scenarios.",
        locale
    )
    fun safeKidGateTitle(locale: Locale = this.locale): String = choose("Защитные гейты", "Protection gates", locale)
    fun safeKidGateSubtitle(locale: Locale = this.locale): String = choose(
        "PIN-код и локальная защита чувствительных разделов.",
        "PIN code and local protection for sensitive sections.",
        locale
    )
    /**
     * heartsTitle and heartsWalletTitle return the same text as hearts. All three are independent
     * literals, so renaming the brand means editing each of them.
     */
    fun heartsTitle(locale: Locale = this.locale): String = choose("Melrarix Wallet", "Melrarix Wallet", locale)
    fun heartsWalletTitle(locale: Locale = this.locale): String = choose("Melrarix Wallet", "Melrarix Wallet", locale)
    fun heartsWalletSubtitle(locale: Locale = this.locale): String = choose("Баланс, переводы, подписки и история.", "Balance, transfers, subscriptions, and history.", locale)
    fun heartsDonationsTitle(locale: Locale = this.locale): String = choose("Донаты и поддержка", "Donations and support", locale)
    fun heartsDonationsSubtitle(locale: Locale = this.locale): String = choose("Поддержка друзей и авторов.", "Support for friends and creators.", locale)
    /**
     * styleTitle and targetFeedTitle below repeat the text of style and targetFeed, again as
     * separate literals.
     */
    fun styleTitle(locale: Locale = this.locale): String = choose("Melrarix Style", "Melrarix Style", locale)
    fun styleProfileTitle(locale: Locale = this.locale): String = choose("Профиль", "Profile", locale)
    fun styleProfileSubtitle(locale: Locale = this.locale): String = choose("Цвета, акценты и оформление профиля.", "Profile colors, accents and styling.", locale)
    fun styleFeedTitle(locale: Locale = this.locale): String = choose("Фид", "Feed", locale)
    fun styleFeedSubtitle(locale: Locale = this.locale): String = choose("Подготовили место для будущей кастомизации фида и медиа.", "Prepared space for future feed and media customization.", locale)
    fun targetFeedTitle(locale: Locale = this.locale): String = choose("Melrarix TargetFeed", "Melrarix TargetFeed", locale)
    fun targetFeedAlgoTitle(locale: Locale = this.locale): String = choose("Алгоритм и публикации", "Algorithm and publications", locale)
    fun targetFeedAlgoSubtitle(locale: Locale = this.locale): String = choose("Параметры персонального фида и публикаций.", "Personal feed and publication settings.", locale)
    fun targetFeedRulesTitle(locale: Locale = this.locale): String = choose("Правила публикации", "Publishing rules", locale)
    fun targetFeedRulesSubtitle(locale: Locale = this.locale): String = choose("Быстрый доступ к правилам публикаций и профиля.", "Quick access to publishing and profile rules.", locale)
    fun appearanceThemeTitle(locale: Locale = this.locale): String = choose("Тема приложения", "App theme", locale)
    /**
     * This subtitle states that a theme change applies at once. The labels for the three choices
     * are appearanceThemeSystem, appearanceThemeLight and appearanceThemeDark below.
     */
    fun appearanceThemeSubtitle(locale: Locale = this.locale): String = choose(
        "Системная, светлая или тёмная тема применяются сразу.",
        "System, light, or dark theme applies immediately.",
        locale
    )
    fun appearanceChatTitle(locale: Locale = this.locale): String = choose("Оформление чатов", "Chat appearance", locale)
    fun appearanceChatSubtitle(locale: Locale = this.locale): String = choose("Темы, пузыри и оформление чатов.", "Themes, bubbles, and chat appearance.", locale)
    fun appearanceChatNotice(locale: Locale = this.locale): String = choose("Отдельный экран оформления чатов появится позже.", "A dedicated chat appearance screen will be added later.", locale)
    /**
     * The three theme labels use the feminine Russian form, agreeing with the feminine noun for
     * theme in appearanceThemeTitle. Any new option added here needs the same ending.
     */
    fun appearanceThemeSystem(locale: Locale = this.locale): String = choose("Системная", "System", locale)
    fun appearanceThemeLight(locale: Locale = this.locale): String = choose("Светлая", "Light", locale)
    fun appearanceThemeDark(locale: Locale = this.locale): String = choose("Тёмная", "Dark", locale)
    /**
     * The backup key title and subtitle form a row pair; whisperKeysNotice is a separate sentence.
     */
    fun whisperBackupKeysTitle(locale: Locale = this.locale): String = choose("Резервные ключи", "Backup keys", locale)
    fun whisperBackupKeysSubtitle(locale: Locale = this.locale): String = choose("Экспорт ключа устройства и пересоздание ключей.", "Device-key export and key regeneration.", locale)
    fun whisperKeysNotice(locale: Locale = this.locale): String = choose("Экспорт и пересоздание ключей Whisper пока недоступны на этом устройстве.", "Whisper key export and regeneration are not available on this device yet.", locale)
    fun whisperIdentityTitle(locale: Locale = this.locale): String = choose("Идентификатор", "Identity", locale)
    fun whisperModeTitle(locale: Locale = this.locale): String = choose("Режим защищённых чатов", "Protected chat mode", locale)
    fun whisperModeSubtitle(locale: Locale = this.locale): String = choose("Единые режимы голоса, видео и шифрования для Whisper.", "Unified voice, video, and encryption modes for Whisper.", locale)
    /**
     * Like notificationsStoredLocally and autoDownloadNotice, this note is a full sentence about
     * settings being kept on the device, and it is worded separately in each language.
     */
    fun whisperSettingsNote(locale: Locale = this.locale): String = choose("Параметры Whisper применяются сразу и сохраняются на устройстве.", "Whisper settings apply immediately and are stored on the device.", locale)
    fun storageUsageTitle(locale: Locale = this.locale): String = choose("Использование памяти", "Storage usage", locale)
    fun storageUsageSubtitle(locale: Locale = this.locale): String = choose("Кэш приложения, медиа и локальная база чатов.", "Application cache, media and local chat database.", locale)
    fun autoDownloadTitle(locale: Locale = this.locale): String = choose("Автозагрузка медиа", "Media auto-download", locale)
    fun autoDownloadSubtitle(locale: Locale = this.locale): String = choose("Мобильная сеть, Wi\u2011Fi и одновременные загрузки.", "Cellular, Wi\u2011Fi and concurrent downloads.", locale)
    fun autoDownloadNotice(locale: Locale = this.locale): String = choose("Настройки автозагрузки сохраняются локально на устройстве.", "Auto-download settings are stored locally on the device.", locale)
    fun notificationsSystemTitle(locale: Locale = this.locale): String = choose("Системные уведомления", "System notifications", locale)
    /**
     * The Russian texts speak of the device's system settings, while the English ones name
     * Android, so the two languages are not word-for-word matches. The Enabled and Disabled texts
     * form a pair for the two permission states.
     */
    fun notificationsSystemEnabled(locale: Locale = this.locale): String = choose("Разрешены в системных настройках устройства.", "Enabled at the Android system level.", locale)
    fun notificationsSystemDisabled(locale: Locale = this.locale): String = choose("Отключены в системных настройках устройства.", "Disabled at the Android system level.", locale)
    fun notificationsSystemHint(locale: Locale = this.locale): String = choose("Открыть системные настройки уведомлений устройства", "Open Android notification settings", locale)
    fun notificationsStoredLocally(locale: Locale = this.locale): String = choose("Эти параметры применяются сразу и сохраняются на устройстве.", "These settings apply immediately and are stored on the device.", locale)
    /**
     * The labels from here to notificationsTechnical follow the order of the notification section
     * headers. Likes through account subscriptions are profile activity, then come three Whisper
     * labels, three group labels and three system labels.
     */
    fun notificationsLikes(locale: Locale = this.locale): String = choose("Лайки на видео", "Likes on videos", locale)
    fun notificationsComments(locale: Locale = this.locale): String = choose("Комментарии", "Comments", locale)
    fun notificationsCommentReplies(locale: Locale = this.locale): String = choose("Ответы на комментарии", "Comment replies", locale)
    fun notificationsReposts(locale: Locale = this.locale): String = choose("Репосты", "Reposts", locale)
    fun notificationsAccountSubscriptions(locale: Locale = this.locale): String = choose("Подписки на аккаунт", "Account subscriptions", locale)
    fun notificationsWhisperMessages(locale: Locale = this.locale): String = choose("Новые сообщения", "New messages", locale)
    fun notificationsWhisperRequests(locale: Locale = this.locale): String = choose("Запросы на Whisper", "Whisper requests", locale)
    fun notificationsWhisperConnection(locale: Locale = this.locale): String = choose("Ошибки соединения", "Connection errors", locale)
    fun notificationsGroups(locale: Locale = this.locale): String = choose("Уведомления групп", "Group notifications", locale)
    fun notificationsMentions(locale: Locale = this.locale): String = choose("Упоминания в группах", "Group mentions", locale)
    fun notificationsNewMembers(locale: Locale = this.locale): String = choose("Новые участники", "New members", locale)
    fun notificationsUpdates(locale: Locale = this.locale): String = choose("Обновления Melrarix", "Melrarix updates", locale)
    fun notificationsMoments(locale: Locale = this.locale): String = choose("Моменты и рекомендации", "Moments and recommendations", locale)
    fun notificationsTechnical(locale: Locale = this.locale): String = choose("Технические предупреждения", "Technical alerts", locale)
    /**
     * languageCurrent and languageCurrentSystem label the language row. regionCurrent and
     * dateFormatCurrent label the two rows under the region heading.
     */
    fun languageCurrent(locale: Locale = this.locale): String = choose("Текущий язык приложения", "Current app language", locale)
    fun languageCurrentSystem(locale: Locale = this.locale): String = choose("Системный язык устройства", "System device language", locale)
    fun regionCurrent(locale: Locale = this.locale): String = choose("Текущий регион", "Current region", locale)
    fun dateFormatCurrent(locale: Locale = this.locale): String = choose("Формат даты и времени", "Date and time format", locale)
    /**
     * This notice matches how the object works: choose reads the default locale unless a caller
     * passes another one, and nothing here stores a separate app-language choice.
     */
    fun languageNotice(locale: Locale = this.locale): String = choose("Язык приложения сейчас следует системному языку устройства.", "The app language currently follows the device system language.", locale)
    /**
     * The about-page labels run from aboutVersion to aboutReportBug; each is a single short label
     * with no paired subtitle function.
     */
    fun aboutVersion(locale: Locale = this.locale): String = choose("Версия", "Version", locale)
    fun aboutPrivacy(locale: Locale = this.locale): String = choose("Политика конфиденциальности", "Privacy policy", locale)
    fun aboutSecurity(locale: Locale = this.locale): String = choose("Безопасность и шифрование", "Security and encryption", locale)
    fun aboutSupport(locale: Locale = this.locale): String = choose("Поддержка", "Support", locale)
    fun aboutAppleEula(locale: Locale = this.locale): String = choose("Лицензионное соглашение Apple", "Apple Standard EULA", locale)
    fun aboutFeedAlgorithm(locale: Locale = this.locale): String = choose("Алгоритм MelrarixFeed", "MelrarixFeed algorithm", locale)
    fun aboutFeedback(locale: Locale = this.locale): String = choose("Отправить отзыв", "Send feedback", locale)
    fun aboutReportBug(locale: Locale = this.locale): String = choose("Сообщить об ошибке", "Report a bug", locale)
    /**
     * Both branches hold the same text, so the locale argument has no effect on the result; the
     * value still goes through choose like every other wrapper.
     */
    fun supportEmail(locale: Locale = this.locale): String = choose("support@app.example", "support@app.example", locale)
    /**
     * The two placeholder texts are full sentences, longer than the row labels. placeholderLater
     * is split over several lines only for length and still resolves through choose.
     */
    fun placeholderReady(locale: Locale = this.locale): String = choose("Экран уже подготовлен и оформлен под Android.", "This screen is already prepared and styled for Android.", locale)
    fun placeholderLater(locale: Locale = this.locale): String = choose(
        "Полный рабочий flow ещё не перенесён. Это честная заготовка с пометкой, а не фейковая логика.",
        "The full working flow has not been ported yet. This is an honest placeholder, not fake logic.",
        locale
    )
}
