/*
 * Supplies the Russian or English text for profile screen labels, hints, errors and sheet bodies,
 * choosing the language each time a string is asked for. Every accessor hands its fixed pair of
 * strings to choose, which decides by the locale's language code. The default locale is read again
 * on every call, so nothing is cached and a change of the default shows up on the next call.
 * Callers may pass an explicit Locale to any accessor instead of relying on the device default.
 */
package com.melrarix.app.ui.profile

import java.util.Locale

object ProfileL10n {
    /**
     * Used as the default argument of each accessor, so Locale.getDefault() is queried on every
     * call rather than once when the object is first used.
     */
    private fun locale(): Locale = Locale.getDefault()

    /**
     * Returns ru when the locale's language code begins with "ru"; every other language falls back
     * to en. The code is lowercased with Locale.US so the test does not depend on the device's own
     * case rules. For example, Locale("ru", "RU") gives ru, while Locale.GERMAN, whose language is
     * "de", gives en. The caller evaluates both arguments before the test, so both strings are
     * built whichever one is returned.
     */
    fun choose(ru: String, en: String, locale: Locale = locale()): String =
        if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en

    /**
     * Each accessor below follows the same pattern: a fixed Russian and English pair passed to
     * choose along with the caller's locale. Adding a string means adding one such one-line
     * function.
     */
    fun title(locale: Locale = locale()) = choose("Профиль", "Profile", locale)
    fun fallbackName(locale: Locale = locale()) = choose("Пользователь Melrarix", "Melrarix user", locale)
    fun emptyBio(locale: Locale = locale()) = choose("Био не заполнено", "Bio is empty", locale)
    fun following(locale: Locale = locale()) = choose("Подписки", "Following", locale)
    fun followers(locale: Locale = locale()) = choose("Подписчики", "Followers", locale)
    fun likes(locale: Locale = locale()) = choose("Лайки", "Likes", locale)
    fun editProfile(locale: Locale = locale()) = choose("Редактировать", "Edit", locale)
    fun editProfileHint(locale: Locale = locale()) = choose("Имя, ник и био", "Name, username and bio", locale)
    /**
     * Sheet body texts are longer sentences but are still a single fixed pair with no formatting
     * arguments.
     */
    fun editProfileSheetBody(locale: Locale = locale()) =
        choose("Базовое редактирование профиля уже можно делать прямо отсюда.", "Basic profile editing can already be done right here.", locale)

    fun editName(locale: Locale = locale()) = choose("Имя", "Name", locale)
    fun editUsername(locale: Locale = locale()) = choose("Ник", "Username", locale)
    fun editBio(locale: Locale = locale()) = choose("Био", "Bio", locale)
    fun editErrorName(locale: Locale = locale()) = choose("Введите имя.", "Enter a name.", locale)
    /**
     * Text only: no username check is done here. The function just returns a message naming
     * lowercase Latin letters, digits, dot and underscore, so the message has to be kept in step
     * with whatever rule is enforced.
     */
    fun editErrorUsername(locale: Locale = locale()) = choose("Ник: только строчные латиница, цифры, . и _", "Username: only lowercase latin letters, digits, . and _", locale)
    fun editErrorUsernameBusy(locale: Locale = locale()) = choose("Ник занят, попробуйте другой.", "This username is already taken.", locale)

    fun shareProfile(locale: Locale = locale()) = choose("Поделиться", "Share", locale)
    fun shareProfileHint(locale: Locale = locale()) = choose("Ссылка, deep link и ник", "Link, deep link and handle", locale)
    fun settings(locale: Locale = locale()) = choose("Настройки", "Settings", locale)
    fun settingsSubtitle(locale: Locale = locale()) = choose("Действия и быстрые выборы по профилю", "Actions and quick profile choices", locale)
    fun createTitle(locale: Locale = locale()) = choose("Создать", "Create", locale)
    fun createSubtitle(locale: Locale = locale()) = choose("Быстрые действия из личного профиля", "Quick actions from your profile", locale)
    fun recordVideo(locale: Locale = locale()) = choose("Записать видео", "Record video", locale)
    fun recordVideoHint(locale: Locale = locale()) = choose("Быстрый вход в публикацию", "Quick jump into publishing", locale)
    fun uploadVideo(locale: Locale = locale()) = choose("Загрузить видео", "Upload video", locale)
    fun uploadVideoHint(locale: Locale = locale()) = choose("Выбрать ролик из галереи", "Pick a clip from gallery", locale)
    fun feedCreationLater(locale: Locale = locale()) =
        choose("Публикацию и импорт из профиля добьём следующим проходом.", "Publishing and import from profile will be added in the next pass.", locale)

    fun contentRules(locale: Locale = locale()) = choose("Правила контента", "Content rules", locale)
    fun contentRulesHint(locale: Locale = locale()) = choose("Основные правила и последствия", "Core rules and consequences", locale)
    fun contentRulesSheetBody(locale: Locale = locale()) =
        choose("Короткая версия того, что важно помнить перед публикациями и активностью в профиле.", "A short version of what matters before publishing and using your profile.", locale)

    /**
     * rulesSafetyTitle and securityTitle share the Russian word but differ in English (Safety and
     * Security). Merging them would change one of the English screens.
     */
    fun rulesSafetyTitle(locale: Locale = locale()) = choose("Безопасность", "Safety", locale)
    fun rulesSafetySubtitle(locale: Locale = locale()) = choose("Опасный и вредный контент не допускается.", "Harmful and dangerous content is not allowed.", locale)
    fun rulesFeedTitle(locale: Locale = locale()) = choose("Публикация в фиде", "Feed publishing", locale)
    fun rulesFeedSubtitle(locale: Locale = locale()) = choose("Посты должны соответствовать правилам площадки.", "Posts must follow platform rules.", locale)
    fun rulesModerationTitle(locale: Locale = locale()) = choose("Модерация", "Moderation", locale)
    fun rulesModerationSubtitle(locale: Locale = locale()) = choose("Нарушающий контент может быть скрыт или удалён.", "Violating content may be hidden or removed.", locale)
    fun rulesAccountTitle(locale: Locale = locale()) = choose("Аккаунт", "Account", locale)
    fun rulesAccountSubtitle(locale: Locale = locale()) = choose("Повторные нарушения ведут к ограничениям профиля.", "Repeated violations lead to account restrictions.", locale)

    fun verified(locale: Locale = locale()) = choose("Подтвержден", "Verified", locale)
    fun unverified(locale: Locale = locale()) = choose("Не подтвержден", "Unverified", locale)
    /**
     * twoFactor, ironCircle and publicId give identical text for both languages, so they return
     * one constant whatever the locale, yet they still accept a locale like the rest.
     */
    fun twoFactor(locale: Locale = locale()) = choose("2FA", "2FA", locale)
    fun ironCircle(locale: Locale = locale()) = choose("IronCircle", "IronCircle", locale)
    fun enabled(locale: Locale = locale()) = choose("Включено", "Enabled", locale)
    fun disabled(locale: Locale = locale()) = choose("Выключено", "Disabled", locale)

    fun accountDetails(locale: Locale = locale()) = choose("Детали аккаунта", "Account details", locale)
    /**
     * Returns the same pair as editUsername, just as tabLikes matches likes. They are separate
     * functions, so editing one leaves the other unchanged.
     */
    fun username(locale: Locale = locale()) = choose("Ник", "Username", locale)
    fun profileLink(locale: Locale = locale()) = choose("Ссылка профиля", "Profile link", locale)
    fun emailOrPhone(locale: Locale = locale()) = choose("Почта или телефон", "Email or phone", locale)
    fun publicId(locale: Locale = locale()) = choose("Public ID", "Public ID", locale)

    fun securityTitle(locale: Locale = locale()) = choose("Безопасность", "Security", locale)
    fun emailVerification(locale: Locale = locale()) = choose("Подтверждение почты", "Email verification", locale)

    fun tabAll(locale: Locale = locale()) = choose("Все", "All", locale)
    fun tabPhotos(locale: Locale = locale()) = choose("Фото", "Photos", locale)
    fun tabReposts(locale: Locale = locale()) = choose("Репосты", "Reposts", locale)
    fun tabLikes(locale: Locale = locale()) = choose("Лайки", "Likes", locale)
    fun tabSaved(locale: Locale = locale()) = choose("Сохраненные", "Saved", locale)

    fun emptyProfileMedia(locale: Locale = locale()) = choose("Профиль пока пуст", "The profile is still empty", locale)
    fun emptyReposts(locale: Locale = locale()) = choose("Репостов пока нет", "No reposts yet", locale)
    fun emptyLikes(locale: Locale = locale()) = choose("Лайков пока нет", "No likes yet", locale)
    fun mediaLoadFailed(locale: Locale = locale()) = choose("Не удалось загрузить медиа", "Failed to load media", locale)

    fun savedSoundsEmpty(locale: Locale = locale()) = choose("Сохранённых звуков пока нет", "No saved sounds yet", locale)
    fun savedSoundsLoadFailed(locale: Locale = locale()) = choose("Не удалось загрузить сохранённые звуки", "Failed to load saved sounds", locale)
    fun savedSoundOriginal(locale: Locale = locale()) = choose("Оригинальный звук", "Original sound", locale)
    /**
     * The count is inserted as given into both templates before choose runs. For example, 3 yields
     * "3 видео" for Russian or "3 posts" otherwise; no other number formatting is applied.
     */
    fun savedSoundPosts(count: Int, locale: Locale = locale()) = choose("$count видео", "$count posts", locale)

    fun logout(locale: Locale = locale()) = choose("Выйти из аккаунта", "Log out", locale)
    fun logoutHint(locale: Locale = locale()) = choose("Можно выйти из профиля прямо отсюда.", "You can log out right from here.", locale)

    /**
     * The English text here is "Share profile", whereas shareProfile gives the shorter "Share".
     * The two are not interchangeable on screen.
     */
    fun findMeTitle(locale: Locale = locale()) = choose("Поделиться профилем", "Share profile", locale)
    fun shareDeepLink(locale: Locale = locale()) = choose("Deep link и ссылка", "Deep link and link", locale)
    fun copyLink(locale: Locale = locale()) = choose("Скопировать ссылку", "Copy link", locale)
    fun copyHandle(locale: Locale = locale()) = choose("Скопировать ник", "Copy handle", locale)
    fun linkCopied(locale: Locale = locale()) = choose("Ссылка скопирована", "Link copied", locale)
    fun handleCopied(locale: Locale = locale()) = choose("Ник скопирован", "Handle copied", locale)
    /**
     * noticeTitle, close, cancel and save are generic dialog strings, not tied to one profile
     * section, and they follow the same language rule as the rest.
     */
    fun noticeTitle(locale: Locale = locale()) = choose("Почти готово", "Almost there", locale)
    fun close(locale: Locale = locale()) = choose("Закрыть", "Close", locale)
    fun cancel(locale: Locale = locale()) = choose("Отмена", "Cancel", locale)
    fun save(locale: Locale = locale()) = choose("Сохранить", "Save", locale)
}
