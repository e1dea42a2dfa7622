/*
 * Supplies the notifications tab's user-facing text, where every string is a Russian/English pair
 * handed to ChatsL10n.choose, which returns one of the two. Fixed labels such as the title,
 * periods, states and categories take no arguments. The title builders put the actor's name, and
 * for donations a heart count, into both variants before the choice is made, so each call formats
 * both languages.
 */
package com.melrarix.app.ui.notifications

import com.melrarix.app.feature.chats.ChatsL10n

/**
 * Internal, so the tab's screens in this package use these strings. Each choose call takes the Russian
 * text first and the English text second.
 */
internal object NotificationsL10n {
    fun title(): String = ChatsL10n.choose("Уведомления", "Notifications")
    fun periodDay(): String = ChatsL10n.choose("1 день", "1 day")
    fun periodWeek(): String = ChatsL10n.choose("7 дней", "7 days")
    fun periodMonth(): String = ChatsL10n.choose("Месяц", "Month")
    fun recentActions(): String = ChatsL10n.choose("Последние действия", "Recent activity")
    fun loading(): String = ChatsL10n.choose("Загружаем уведомления…", "Loading notifications…")
    fun loadFailed(): String = ChatsL10n.choose("Не удалось загрузить", "Failed to load")
    fun emptyTitle(): String = ChatsL10n.choose("Пока нет новых действий", "No recent activity")
    fun emptySubtitle(): String = ChatsL10n.choose("Новые действия от пользователей появятся здесь.", "New activity from people will appear here.")
    fun categoryEmptyTitle(): String = ChatsL10n.choose("Пока нет уведомлений", "No notifications yet")
    fun categoryEmptySubtitle(): String = ChatsL10n.choose("Новые события появятся здесь.", "New events will appear here.")
    fun systemChatMissing(): String = ChatsL10n.choose("Системный чат не найден", "System chat not found")
    fun chatMissing(): String = ChatsL10n.choose("Чат не найден", "Chat not found")
    fun ok(): String = ChatsL10n.choose("Ок", "OK")
    fun userFallback(): String = ChatsL10n.choose("Пользователь", "User")
    fun commentsDefaultSubtitle(): String = ChatsL10n.choose("К вашей публикации", "On your post")
    fun donationsSubtitle(): String = ChatsL10n.choose("Поддержка сердечками", "Hearts support")
    /**
     * Likes and reposts share the same subtitle text in both languages; they are kept as separate
     * functions, so either can change alone.
     */
    fun likesSubtitle(): String = ChatsL10n.choose("Ваше видео", "Your video")
    fun subscriptionsSubtitle(): String = ChatsL10n.choose("Новый подписчик", "New follower")
    fun repostsSubtitle(): String = ChatsL10n.choose("Ваше видео", "Your video")
    /**
     * Gives the same pair as systemCategory, but headers and category labels can diverge by
     * editing only one of them.
     */
    fun systemTitle(): String = ChatsL10n.choose("Системное", "System")

    fun donationsCategory(): String = ChatsL10n.choose("Донаты", "Donations")
    fun commentsCategory(): String = ChatsL10n.choose("Комментарии", "Comments")
    fun likesCategory(): String = ChatsL10n.choose("Лайки", "Likes")
    fun subscriptionsCategory(): String = ChatsL10n.choose("Подписки", "Subscriptions")
    fun repostsCategory(): String = ChatsL10n.choose("Репосты", "Reposts")
    fun systemCategory(): String = ChatsL10n.choose("Системное", "System")

    /**
     * A null heart count is treated as 0, and any amount not above zero drops the number from the
     * sentence. For example, name "Ann" with hearts = 5 gives "Ann sent you 5 hearts", while
     * hearts = null, 0 or -3 gives "Ann sent you hearts".
     */
    fun donationsTitle(name: String, hearts: Int?): String {
        val amount = hearts ?: 0
        return if (amount > 0) {
            ChatsL10n.choose("$name отправил вам $amount сердечек", "$name sent you $amount hearts")
        } else {
            ChatsL10n.choose("$name отправил вам сердечки", "$name sent you hearts")
        }
    }

    fun commentsTitle(name: String): String {
        return ChatsL10n.choose("$name оставил комментарий", "$name left a comment")
    }

    fun likesTitle(name: String): String {
        // The English variant names the video, while the Russian variant says only that a like was
        // given; repostsTitle follows the same pattern.
        return ChatsL10n.choose("$name поставил лайк", "$name liked your video")
    }

    fun subscriptionsTitle(name: String): String {
        return ChatsL10n.choose("$name подписался на вас", "$name followed you")
    }

    fun repostsTitle(name: String): String {
        return ChatsL10n.choose("$name сделал репост", "$name reposted your video")
    }
}
