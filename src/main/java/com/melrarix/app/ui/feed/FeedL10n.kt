/*
 * Supplies the feed screens' user-visible text in Russian or English, choosing one for each call
 * from a locale. Every function except soundPosts passes a fixed Russian/English pair to choose,
 * which decides by the locale's language code. soundPosts repeats that same test itself so it can
 * apply Russian plural endings. Each function takes an optional locale that defaults to the JVM
 * default read at call time, so nothing is cached and callers can pass a fixed Locale. A few
 * functions build the text from caller values such as counts, amounts, a username or a balance
 * string.
 */
package com.melrarix.app.ui.feed

import java.util.Locale

/**
 * Has no fields and keeps no state between calls, so each result depends only on the arguments and
 * on the default locale at the moment of the call.
 */
object FeedL10n {
    /**
     * Reads Locale.getDefault() again on every call, so a change to the default locale shows up in
     * the next string requested, with no reset step needed here.
     */
    private fun locale(): Locale = Locale.getDefault()

    /**
     * Returns ru only when the language code starts with "ru". Every other language falls back to
     * en, including an empty code such as the one Locale.ROOT has. Both arguments are built before
     * this runs, so any string templates in them are always evaluated, even for the unused
     * language.
     */
    fun choose(ru: String, en: String, locale: Locale = locale()): String {
        // Lowercasing with Locale.US keeps the case mapping independent of the current default
        // locale; under Turkish rules, for example, a locale-sensitive lowercase can map letters
        // differently. For Locale("ru", "RU") the language is "ru" and Russian is returned; for
        // en-US, de or uk the result is English.
        return if (locale.language.lowercase(Locale.US).startsWith("ru")) ru else en
    }

    /**
     * The default argument calls locale() at each invocation, not once when the object is first
     * used, and every function below follows the same pattern.
     */
    fun title(locale: Locale = locale()) = choose("Фид", "Feed", locale)
    fun emptyTitle(locale: Locale = locale()) = choose("Лента пуста", "Feed is empty", locale)
    fun emptySubtitle(locale: Locale = locale()) = choose(
        "Когда в ленте появятся видео и фото, они будут здесь.",
        "Videos and photos will appear here when the feed has content.",
        locale
    )
    fun retry(locale: Locale = locale()) = choose("Повторить", "Retry", locale)
    fun commentsLater(locale: Locale = locale()) = choose(
        "Комментарии в Android-фиде подтяну следующим проходом.",
        "Comments in Android feed will land in the next pass.",
        locale
    )
    fun share(locale: Locale = locale()) = choose("Поделиться", "Share", locale)
    fun report(locale: Locale = locale()) = choose("Пожаловаться", "Report", locale)
    fun reportLater(locale: Locale = locale()) = choose(
        "Flow жалоб в Android-фиде подтяну следующим проходом.",
        "The report flow for Android feed will land in the next pass.",
        locale
    )
    fun reportSent(locale: Locale = locale()) = choose("Жалоба отправлена", "Report sent", locale)
    fun reportSentMessage(locale: Locale = locale()) = choose(
        "Спасибо, мы проверим.",
        "Thanks, we'll review it.",
        locale
    )
    fun reportHideAuthorTitle(locale: Locale = locale()) = choose(
        "Скрыть контент автора?",
        "Hide this author's content?",
        locale
    )
    fun reportHideAuthorMessage(locale: Locale = locale()) = choose(
        "Мы больше не будем показывать видео этого пользователя в вашей ленте.",
        "We will stop showing this creator's videos in your feed.",
        locale
    )
    fun reportHideAuthorAction(locale: Locale = locale()) = choose("Скрыть автора", "Hide author", locale)
    fun reportKeepAction(locale: Locale = locale()) = choose("Оставить как есть", "Keep as is", locale)
    /**
     * This object has no shared list or enum of report reasons; each reason label is a separate
     * function, so a new reason needs a new function here.
     */
    fun reportReasonSpam(locale: Locale = locale()) = choose("Спам", "Spam", locale)
    fun reportReasonFraud(locale: Locale = locale()) = choose("Мошенничество", "Fraud", locale)
    fun reportReasonViolence(locale: Locale = locale()) = choose("Насилие", "Violence", locale)
    fun reportReasonNudity(locale: Locale = locale()) = choose("Нагота / эротика", "Nudity / erotica", locale)
    fun reportReasonOther(locale: Locale = locale()) = choose("Другое", "Other", locale)
    fun whyThis(locale: Locale = locale()) = choose("Почему это?", "Why this?", locale)
    /**
     * Both branches hold the same literal, so this returns one fixed name whatever the locale.
     */
    fun melrarixFeed(locale: Locale = locale()) = choose("MelrarixFeed", "MelrarixFeed", locale)
    fun notInterested(locale: Locale = locale()) = choose("Не интересно", "Not interested", locale)
    fun manageVideo(locale: Locale = locale()) = choose("Управление видео", "Manage video", locale)
    fun manageVideoDescription(locale: Locale = locale()) = choose(
        "Настройки и управление вашим видео",
        "Settings and management for your video",
        locale
    )
    fun deleteVideo(locale: Locale = locale()) = choose("Удалить", "Delete", locale)
    fun deleteVideoTitle(locale: Locale = locale()) = choose("Удалить видео?", "Delete video?", locale)
    fun deleteVideoMessage(locale: Locale = locale()) = choose(
        "Видео будет удалено из профиля и ленты. Это действие нельзя отменить.",
        "The video will be removed from profile and feed. This action cannot be undone.",
        locale
    )
    fun whyThisMessage(locale: Locale = locale()) = choose(
        "Видео показывается по общим сигналам интереса, свежести и языку/региону. Точные причины могут отличаться.",
        "This video is shown based on general interest, freshness, and language/region signals. Exact reasons may differ.",
        locale
    )
    fun melrarixFeedMessage(locale: Locale = locale()) = choose(
        "Подробности про принципы ленты подтяну отдельным экраном следующим проходом.",
        "A dedicated screen with feed principles will land in the next pass.",
        locale
    )
    fun notInterestedSaved(locale: Locale = locale()) = choose(
        "Отметили как неинтересное",
        "Marked as not interested",
        locale
    )
    fun manageVideoLater(locale: Locale = locale()) = choose(
        "Экран управления видео на Android ещё подтягиваю.",
        "Manage video screen for Android is still being added.",
        locale
    )
    fun actionSheetTitle(locale: Locale = locale()) = choose("Действия", "Actions", locale)
    fun quickActions(locale: Locale = locale()) = choose("Быстрые действия", "Quick actions", locale)
    fun shareChatsEmpty(locale: Locale = locale()) = choose("Недавних чатов пока нет", "No recent chats yet", locale)
    fun whereVisible(locale: Locale = locale()) = choose("Где видно", "Where it appears", locale)
    fun feedAndProfile(locale: Locale = locale()) = choose("Фид и профиль", "Feed and profile", locale)
    fun feedOnly(locale: Locale = locale()) = choose("Только фид", "Feed only", locale)
    fun analytics(locale: Locale = locale()) = choose("Аналитика", "Analytics", locale)
    fun analyticsTitle(locale: Locale = locale()) = choose(
        "Аналитика видео",
        "Video analytics",
        locale
    )
    fun analyticsMessage(locale: Locale = locale()) = choose(
        "Подробную аналитику видео для Android ещё подтягиваю. Здесь позже появятся просмотры, удержание, реакции и другие метрики.",
        "Detailed video analytics for Android is still being added. Views, retention, reactions, and other metrics will appear here later.",
        locale
    )
    fun whyThisTitle(locale: Locale = locale()) = choose(
        "Почему это видео в вашей ленте",
        "Why this video is in your feed",
        locale
    )
    fun whyThisIntro(locale: Locale = locale()) = choose(
        "Ниже пример общих причин. Конкретный ролик может попасть в ленту по сочетанию нескольких сигналов.",
        "Below is an example of the general reasons. A specific video can reach your feed through a combination of signals.",
        locale
    )
    /**
     * The Title and Body functions are separate and unlinked; each returns a standalone string,
     * and nothing here ties a body to its title.
     */
    fun whyThisReasonSimilarTitle(locale: Locale = locale()) = choose("Похожий контент", "Similar content", locale)
    fun whyThisReasonSimilarBody(locale: Locale = locale()) = choose(
        "Похоже на то, что вы смотрели, досматривали или с чем взаимодействовали.",
        "It is similar to what you watched, finished, or interacted with.",
        locale
    )
    fun whyThisReasonFreshTitle(locale: Locale = locale()) = choose("Свежие и активные ролики", "Fresh and active videos", locale)
    fun whyThisReasonFreshBody(locale: Locale = locale()) = choose(
        "В ленте есть слот под новые видео и ролики, которые быстро набирают просмотры.",
        "The feed reserves space for new videos and clips that quickly gain views.",
        locale
    )
    fun whyThisReasonLocaleTitle(locale: Locale = locale()) = choose("Язык и регион", "Language and region", locale)
    fun whyThisReasonLocaleBody(locale: Locale = locale()) = choose(
        "Учитываются базовые настройки: язык интерфейса, страна и регион.",
        "Basic settings are taken into account: app language, country, and region.",
        locale
    )
    fun melrarixFeedTitle(locale: Locale = locale()) = choose("Как работает MelrarixFeed", "How MelrarixFeed works", locale)
    /**
     * Both languages are one long sentence pair with no placeholders, so wording changes here need
     * no change to any caller.
     */
    fun melrarixFeedIntro(locale: Locale = locale()) = choose(
        "MelrarixFeed учитывает досмотры, время просмотра, пересмотры, комментарии, репосты и подписку после просмотра. Также влияют язык, регион, подписки и публичные метаданные контента.",
        "MelrarixFeed considers completions, watch time, rewatches, comments, reposts, and follows after viewing. Language, region, subscriptions, and public content metadata also matter.",
        locale
    )
    fun melrarixFeedNote(locale: Locale = locale()) = choose(
        "Аудитория публикации по умолчанию влияет на то, кто увидит ваши ролики, но не управляет тем, какие ролики показываются вам.",
        "Your default publication audience affects who sees your videos, but it does not control which videos are shown to you.",
        locale
    )

    fun save(locale: Locale = locale()) = choose("Сохранить", "Save", locale)
    fun copied(locale: Locale = locale()) = choose("Ссылка скопирована", "Link copied", locale)
    fun close(locale: Locale = locale()) = choose("Закрыть", "Close", locale)
    fun forYou(locale: Locale = locale()) = choose("Для вас", "For you", locale)
    fun following(locale: Locale = locale()) = choose("Подписки", "Following", locale)
    fun search(locale: Locale = locale()) = choose("Поиск", "Search", locale)
    /**
     * Returns the same pair as search(). Because they are separate functions, editing one leaves
     * the other unchanged.
     */
    fun searchPlaceholder(locale: Locale = locale()) = choose("Поиск", "Search", locale)
    fun searchTop(locale: Locale = locale()) = choose("Топ", "Top", locale)
    fun searchUsers(locale: Locale = locale()) = choose("Пользователи", "Users", locale)
    fun searchVideos(locale: Locale = locale()) = choose("Видео", "Videos", locale)
    /**
     * Same text as searchUsers(), kept as its own function in the same way, so the two can differ
     * without touching call sites.
     */
    fun searchUsersSection(locale: Locale = locale()) = choose("Пользователи", "Users", locale)
    fun searchShowAll(locale: Locale = locale()) = choose("Показать всех", "Show all", locale)
    fun searchUsersEmptyQuery(locale: Locale = locale()) = choose(
        "Введите запрос, чтобы искать людей",
        "Type a query to search people",
        locale
    )
    fun searchUsersEmptyResults(locale: Locale = locale()) = choose(
        "Нет совпадений по пользователям",
        "No user matches",
        locale
    )
    fun searchVideosEmptyQuery(locale: Locale = locale()) = choose(
        "Введите запрос, чтобы искать видео",
        "Type a query to search videos",
        locale
    )
    fun searchVideosEmptyResults(locale: Locale = locale()) = choose(
        "Нет совпадений по видео",
        "No video matches",
        locale
    )
    fun searchFallbackUser(locale: Locale = locale()) = choose("Пользователь", "User", locale)
    fun searchFallbackAuthor(locale: Locale = locale()) = choose("Автор", "Author", locale)
    fun searchTopEmpty(locale: Locale = locale()) = choose(
        "Топ видео пока пуст",
        "Top videos are empty",
        locale
    )
    fun followingEmpty(locale: Locale = locale()) = choose(
        "У ваших подписок пока нет видео в этой ленте",
        "No videos from followed users yet",
        locale
    )
    fun publishLater(locale: Locale = locale()) = choose(
        "Публикацию из Android-фида добью следующим проходом.",
        "Publishing from Android feed will land in the next pass.",
        locale
    )

    fun commentsTitle(locale: Locale = locale()) = choose("Комментарии", "Comments", locale)
    fun commentsPlaceholder(locale: Locale = locale()) = choose("Добавить комментарий...", "Add a comment...", locale)
    fun commentsEmpty(locale: Locale = locale()) = choose("Комментариев пока нет", "No comments yet", locale)
    fun commentsLoadMore(locale: Locale = locale()) = choose("Загрузить ещё", "Load more", locale)
    fun commentsReply(locale: Locale = locale()) = choose("Ответить", "Reply", locale)
    /**
     * count is inserted as given, with no plural handling in either language. For example, 3 gives
     * "Show replies (3)" and 1 gives "Show replies (1)".
     */
    fun commentsShowReplies(count: Int, locale: Locale = locale()) = choose(
        "Показать ответы ($count)",
        "Show replies ($count)",
        locale
    )
    fun commentsHideReplies(locale: Locale = locale()) = choose("Скрыть ответы", "Hide replies", locale)
    fun commentsReplyTo(username: String, locale: Locale = locale()) = choose(
        "Ответ для @$username",
        "Replying to @$username",
        locale
    )
    fun commentsSendFailed(locale: Locale = locale()) = choose(
        "Не удалось отправить комментарий",
        "Failed to send comment",
        locale
    )
    fun commentsSentForReview(locale: Locale = locale()) = choose(
        "Комментарий отправлен на проверку",
        "Comment sent for review",
        locale
    )
    fun commentsLoadFailed(locale: Locale = locale()) = choose(
        "Не удалось загрузить комментарии",
        "Failed to load comments",
        locale
    )
    fun commentsLikeFailed(locale: Locale = locale()) = choose(
        "Не удалось обновить лайк",
        "Failed to update like",
        locale
    )
    fun commentsJustNow(locale: Locale = locale()) = choose("только что", "just now", locale)
    fun soundTitle(locale: Locale = locale()) = choose("Оригинальный звук", "Original sound", locale)
    /**
     * Returns the same pair as soundOwnerMineLabel(); a change to one does not reach the other.
     */
    fun soundMine(locale: Locale = locale()) = choose("Ваш звук", "Your sound", locale)
    fun soundOwnerFallback(locale: Locale = locale()) = choose("Профиль", "Profile", locale)
    fun soundNoVideos(locale: Locale = locale()) = choose(
        "Пока нет видео с этим звуком",
        "No videos with this sound yet",
        locale
    )
    // Russian plural forms: one / few / many
    fun soundPosts(count: Int, locale: Locale = locale()) = if (locale.language.lowercase(Locale.US).startsWith("ru")) {
        // The language test just above repeats the rule inside choose, so any change to how
        // Russian is detected must be copied here as well. Kotlin's % keeps the sign of count: for
        // -1, mod10 is -1, so negative counts match neither of the first two branches and always
        // get "постов".
        val mod10 = count % 10
        // mod100 singles out 11 to 14, which end in 1 to 4 yet take the "many" form. For 11, mod10
        // is 1 but mod100 is 11.
        val mod100 = count % 100
        // The "one" test is checked before "few", and else catches everything left. Worked
        // through: 21 gives "21 пост", 22 gives "22 поста", 12 gives "12 постов", and both 5 and 0
        // give "постов". The English branch uses "posts" for every count, so 1 gives "1 posts".
        val word = when {
            // 1, 21 and 101 match this branch. 11 and 111 fail it, because their mod100 is 11.
            mod10 == 1 && mod100 != 11 -> "пост"
            // 2, 3, 4, 22 and 104 match this branch. 12 to 14 and 112 to 114 fall through to else.
            mod10 in 2..4 && (mod100 !in 12..14) -> "поста"
            else -> "постов"
        }
        "$count $word"
    } else {
        "$count posts"
    }
    fun soundOriginalBadge(locale: Locale = locale()) = choose("Оригинал", "Original", locale)
    fun soundAddToFavorites(locale: Locale = locale()) = choose("В избранное", "Add to favorites", locale)
    fun soundInFavorites(locale: Locale = locale()) = choose("В избранном", "In favorites", locale)
    fun soundUse(locale: Locale = locale()) = choose("Использовать звук", "Use sound", locale)
    /**
     * Identical to soundMine(); both exist as separate functions with the same pair.
     */
    fun soundOwnerMineLabel(locale: Locale = locale()) = choose("Ваш звук", "Your sound", locale)
    fun donate(locale: Locale = locale()) = choose("Поддержать", "Donate", locale)
    fun record(locale: Locale = locale()) = choose("Снять видео", "Record a video", locale)
    fun allowLikes(locale: Locale = locale()) = choose("Лайки", "Likes", locale)
    /**
     * Same pair as commentsTitle(), kept separate so this label can change on its own.
     */
    fun allowComments(locale: Locale = locale()) = choose("Комментарии", "Comments", locale)
    fun allowReposts(locale: Locale = locale()) = choose("Репосты", "Reposts", locale)
    fun recordStart(locale: Locale = locale()) = choose("Начать запись", "Start recording", locale)
    fun recordStop(locale: Locale = locale()) = choose("Остановить", "Stop", locale)
    fun recordFailed(locale: Locale = locale()) = choose("Запись не сохранилась", "The recording was not saved", locale)
    fun publish(locale: Locale = locale()) = choose("Опубликовать", "Publish", locale)
    fun publishCaption(locale: Locale = locale()) = choose("Подпись", "Caption", locale)
    /**
     * percent appears exactly as given, with no clamping or rounding, so any Int is printed as is.
     * For example, 42 gives "Publishing… 42%" and 150 would print "150%".
     */
    fun publishProgress(percent: Int, locale: Locale = locale()) = choose(
        "Публикация… $percent%",
        "Publishing… $percent%",
        locale
    )
    /**
     * amount is printed as a plain Int next to the heart symbol. For example, 10 gives "Send 10 ♥
     * to the author?".
     */
    fun donateConfirmTitle(amount: Int, locale: Locale = locale()) = choose(
        "Отправить автору $amount ♥?",
        "Send $amount ♥ to the author?",
        locale
    )
    /**
     * balance arrives already as a String, so the caller decides its number format. For example,
     * amount 5 with balance "120" gives "Sent 5 ♥. Balance: 120".
     */
    fun donateSent(amount: Int, balance: String, locale: Locale = locale()) = choose(
        "Отправлено $amount ♥. Баланс: $balance",
        "Sent $amount ♥. Balance: $balance",
        locale
    )
    /**
     * Only returns the message text; this object performs no balance check of its own.
     */
    fun donateNotEnough(locale: Locale = locale()) = choose(
        "Недостаточно сердечек для доната.",
        "Not enough hearts to donate.",
        locale
    )
    /**
     * Likewise text only; nothing here compares the author with the current user.
     */
    fun donateOwnVideo(locale: Locale = locale()) = choose(
        "Нельзя отправлять сердечки самому себе.",
        "You cannot send hearts to yourself.",
        locale
    )
}
