/*
 * Supplies the profile editing screen's strings in Russian or English. Every accessor hands a
 * fixed pair to choose, which picks one by the language of the given locale. When no locale is
 * passed, the JVM default locale is read at that call.
 */
package com.melrarix.app.ui.profile

import java.util.Locale

object ProfileEditL10n {
    /**
     * Read on every call and never cached, so a change to the default locale shows up in the next
     * string lookup.
     */
    private fun defaultLocale(): Locale =
        Locale.getDefault()

    /**
     * Matches on the prefix of the lowercased language code: a ru-RU locale gives the Russian
     * text, while en-US or de-DE gives the English one. Locale.US keeps the lowercasing from
     * depending on the default locale's case rules.
     */
    fun choose(ru: String, en: String, locale: Locale = defaultLocale()): String =
        if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en

    /**
     * Each accessor takes an optional locale so a caller or a test can pin the language instead of
     * relying on the default.
     */
    fun title(locale: Locale = defaultLocale()): String = choose("Редактировать", "Edit", locale)
    fun cancel(locale: Locale = defaultLocale()): String = choose("Отмена", "Cancel", locale)
    fun save(locale: Locale = defaultLocale()): String = choose("Сохранить", "Save", locale)
    fun changePhoto(locale: Locale = defaultLocale()): String = choose("Сменить фото", "Change photo", locale)
    fun avatarLater(locale: Locale = defaultLocale()): String =
        choose("Смену фото на Android добью следующим отдельным проходом.", "Avatar changing on Android will be finished in the next dedicated pass.", locale)

    fun linkCopied(locale: Locale = defaultLocale()): String =
        choose("Ссылка профиля скопирована", "Profile link copied", locale)

    fun fieldName(locale: Locale = defaultLocale()): String = choose("Имя", "Name", locale)
    fun fieldUsername(locale: Locale = defaultLocale()): String = choose("Ник", "Username", locale)
    fun fieldBio(locale: Locale = defaultLocale()): String = choose("Био", "Bio", locale)
    fun fieldLinks(locale: Locale = defaultLocale()): String = choose("Ссылки", "Links", locale)
    fun fieldProfileLink(locale: Locale = defaultLocale()): String = choose("Ссылка", "Link", locale)
    fun fieldBioPlaceholder(locale: Locale = defaultLocale()): String = choose("Добавьте био", "Add a bio", locale)
    fun fieldLinksPlaceholder(locale: Locale = defaultLocale()): String = choose("Добавьте ссылку", "Add a link", locale)
    fun sectionMainInfo(locale: Locale = defaultLocale()): String = choose("Основная информация", "Main information", locale)
    fun nameRule(locale: Locale = defaultLocale()): String =
        choose("Имя можно менять в любое время", "You can change your name at any time", locale)
    fun usernameRuleHint(locale: Locale = defaultLocale()): String =
        choose("Ник можно менять в любое время", "You can change your username at any time", locale)
    fun linksRule(locale: Locale = defaultLocale()): String =
        choose("Добавьте ссылку на сайт или соцсеть", "Add a website or social link", locale)
    /**
     * Only states the username format as text; nothing in this object checks a username against
     * it.
     */
    fun usernameRule(locale: Locale = defaultLocale()): String =
        choose("Ник: только строчные латиница, цифры, . и _", "Username: only lowercase latin letters, digits, . and _", locale)
    fun usernameBusy(locale: Locale = defaultLocale()): String =
        choose("Ник занят, попробуйте другой.", "This username is already taken.", locale)
    fun emptyFieldError(locale: Locale = defaultLocale()): String =
        choose("Поле не должно быть пустым.", "The field must not be empty.", locale)
    fun avatarUpdated(locale: Locale = defaultLocale()): String = choose("Фото обновлено.", "Photo updated.", locale)
    fun updateFailed(locale: Locale = defaultLocale()): String =
        choose("Не удалось сохранить изменения.", "Could not save the changes.", locale)
    fun back(locale: Locale = defaultLocale()): String = choose("Назад", "Back", locale)
}
