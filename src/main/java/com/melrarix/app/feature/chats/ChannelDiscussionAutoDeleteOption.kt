/*
 * Lists the auto-delete periods for a channel discussion. Each period has a day count and a title
 * that ChatsL10n picks from a Russian and an English text.
 */
package com.melrarix.app.feature.chats

internal enum class ChannelDiscussionAutoDeleteOption(val days: Int?) {
    Month1(30),
    Months3(90),
    Months6(180),
    Year1(365),
    /**
     * Forever has 0 days and Custom has null, so the two stay distinct values.
     */
    Forever(0),
    Custom(null);

    fun title(): String = when (this) {
        Month1 -> ChatsL10n.choose("1 месяц", "1 month")
        Months3 -> ChatsL10n.choose("3 месяца", "3 months")
        Months6 -> ChatsL10n.choose("6 месяцев", "6 months")
        Year1 -> ChatsL10n.choose("1 год", "1 year")
        Forever -> ChatsL10n.choose("Никогда", "Never")
        Custom -> ChatsL10n.choose("Свой срок", "Custom")
    }
}
