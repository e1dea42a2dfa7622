/*
 * Picks Russian or English labels for the follow-list screens from the locale's language code. Any
 * language starting with "ru" gets the Russian text, and every other language gets English.
 */
package com.melrarix.app.ui.profile

import java.util.Locale

object ProfileFollowListL10n {
    private fun locale(): Locale = Locale.getDefault()
    /**
     * The language is lowercased with Locale.US so the result doesn't depend on the device
     * locale's case rules. For example, "RU" and "ru" both pick ru, while "uk" picks en.
     */
    fun choose(ru: String, en: String, locale: Locale = locale()): String =
        if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en

    fun following(locale: Locale = locale()) = choose("Подписки", "Following", locale)
    fun followers(locale: Locale = locale()) = choose("Подписчики", "Followers", locale)
    fun searchFollowing(locale: Locale = locale()) = choose("Поиск среди подписок", "Search in following", locale)
    fun searchFollowers(locale: Locale = locale()) = choose("Поиск среди подписчиков", "Search in followers", locale)
    fun follow(locale: Locale = locale()) = choose("Подписаться", "Follow", locale)
    /**
     * Shares its English text with following(); only the Russian wording differs.
     */
    fun followingState(locale: Locale = locale()) = choose("Подписан", "Following", locale)
    fun myProfile(locale: Locale = locale()) = choose("Мой профиль", "My profile", locale)
    fun empty(locale: Locale = locale()) = choose("Пока никого нет", "No users yet", locale)
    fun loadFailed(locale: Locale = locale()) = choose("Не удалось загрузить список", "Failed to load the list", locale)
}
