/*
 * Lists the screens of the profile settings flow and gives each a display title through title().
 * Many entries share a prefix with a broader entry, such as AccountEmail with AccountSecurity or
 * HeartsSend with Hearts, though the enum stores no parent links or ordering beyond declaration
 * order. Titles either call a named ProfileSettingsL10n function or pass a Russian and an English
 * literal to ProfileSettingsL10n.choose.
 */
package com.melrarix.app.ui.profile

enum class ProfileSettingsDestination {
    Root,
    AccountSecurity,
    AccountEmail,
    AccountContactCode,
    AccountWebSessions,
    AccountTwoFactor,
    AccountLoginMethods,
    AccountPasswordChange,
    AccountSessions,
    AccountDelete,
    Privacy,
    PrivacyPaidMessages,
    PrivacyMediaDefaults,
    SafeKid,
    Hearts,
    HeartsDonationSettings,
    HeartsSend,
    HeartsSubscriptions,
    HeartsTransactions,
    /**
     * Like every constant here it carries no data, so which transaction to show must be held
     * outside this enum.
     */
    HeartsTransactionDetail,
    CreatorProgram,
    Style,
    StyleProfile,
    StyleChat,
    StyleFindMe,
    StyleOptionPicker,
    InviteFriends,
    InviteFriendsCustomCode,
    Subscription,
    Notifications,
    TargetFeed,
    TargetFeedTargeting,
    Appearance,
    AppearanceTheme,
    WhisperSecurity,
    MelrarixLive,
    MelrarixRooms,
    StorageData,
    StorageUsage,
    LanguageRegion,
    /**
     * The semicolon after the last constant is required in Kotlin because the enum declares a
     * member below it.
     */
    About;

    /**
     * The when has no else branch, so adding a constant fails to compile until it gets a title
     * here, and the string is fetched again on every call rather than stored.
     */
    fun title(): String = when (this) {
        Root -> ProfileSettingsL10n.title()
        AccountSecurity -> ProfileSettingsL10n.accountSecurity()
        AccountEmail -> ProfileSettingsL10n.email()
        AccountContactCode -> ProfileSettingsL10n.contactCode()
        // Entries without a dedicated ProfileSettingsL10n function pass both literals inline,
        // Russian first and English second, the same order used by every choose call in this when.
        AccountWebSessions -> ProfileSettingsL10n.choose("Веб-авторизация", "Web sign-in")
        AccountTwoFactor -> ProfileSettingsL10n.twoFactor()
        AccountLoginMethods -> ProfileSettingsL10n.loginMethods()
        AccountPasswordChange -> ProfileSettingsL10n.changePassword()
        AccountSessions -> ProfileSettingsL10n.activeSessions()
        AccountDelete -> ProfileSettingsL10n.deleteAccount()
        Privacy -> ProfileSettingsL10n.privacy()
        PrivacyPaidMessages -> ProfileSettingsL10n.choose("Сообщения", "Messages")
        PrivacyMediaDefaults -> ProfileSettingsL10n.choose("Приватность публикаций", "Media privacy")
        SafeKid -> ProfileSettingsL10n.safeKid()
        Hearts -> ProfileSettingsL10n.hearts()
        HeartsDonationSettings -> ProfileSettingsL10n.choose("Настройки доната", "Donation settings")
        HeartsSend -> ProfileSettingsL10n.choose("Отправить сердечки", "Send hearts")
        HeartsSubscriptions -> ProfileSettingsL10n.choose("Подписки", "Subscriptions")
        HeartsTransactions -> ProfileSettingsL10n.choose("Транзакции", "Transactions")
        HeartsTransactionDetail -> ProfileSettingsL10n.choose("Детали операции", "Transaction details")
        CreatorProgram -> ProfileSettingsL10n.creatorProgram()
        Style -> ProfileSettingsL10n.style()
        StyleProfile -> ProfileSettingsL10n.choose("Кастомизация профиля", "Profile customization")
        StyleChat -> ProfileSettingsL10n.choose("Кастомизация чата", "Chat customization")
        StyleFindMe -> ProfileSettingsL10n.choose("Кастомизация FindME", "FindME customization")
        StyleOptionPicker -> ProfileSettingsL10n.choose("Варианты оформления", "Style options")
        InviteFriends -> ProfileSettingsL10n.inviteFriends()
        InviteFriendsCustomCode -> ProfileSettingsL10n.choose("Свой реферальный код", "Custom referral code")
        Subscription -> ProfileSettingsL10n.subscription()
        Notifications -> ProfileSettingsL10n.notifications()
        TargetFeed -> ProfileSettingsL10n.targetFeed()
        TargetFeedTargeting -> ProfileSettingsL10n.choose("Таргетинг по умолчанию", "Default targeting")
        Appearance -> ProfileSettingsL10n.appearance()
        // AppearanceTheme and StorageUsage call their own ...Title functions rather than the ones
        // used for Appearance and StorageData.
        AppearanceTheme -> ProfileSettingsL10n.appearanceThemeTitle()
        WhisperSecurity -> ProfileSettingsL10n.whisperSecurity()
        MelrarixLive -> ProfileSettingsL10n.melrarixLive()
        MelrarixRooms -> ProfileSettingsL10n.melrarixRooms()
        StorageData -> ProfileSettingsL10n.storageData()
        StorageUsage -> ProfileSettingsL10n.storageUsageTitle()
        LanguageRegion -> ProfileSettingsL10n.languageRegion()
        About -> ProfileSettingsL10n.aboutApp()
    }
}
