/*
 * Enumerates the billing periods a channel plan can have. Each period has either a day count or
 * the lifetime flag, plus a localized title. from maps a ChannelPlanDto to one of these periods.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.ChannelPlanDto

internal enum class ChannelPlanPeriod(
    val days: Int?,
    val lifetime: Boolean,
) {
    Days7(7, false),
    Days14(14, false),
    Days30(30, false),
    Days90(90, false),
    Days180(180, false),
    Days365(365, false),
    Lifetime(null, true);

    fun title(): String = when (this) {
        Days7 -> ChatsL10n.choose("7 дней", "7 days")
        Days14 -> ChatsL10n.choose("14 дней", "14 days")
        Days30 -> ChatsL10n.choose("30 дней", "30 days")
        Days90 -> ChatsL10n.choose("3 месяца", "3 months")
        Days180 -> ChatsL10n.choose("6 месяцев", "6 months")
        Days365 -> ChatsL10n.choose("12 месяцев", "12 months")
        Lifetime -> ChatsL10n.choose("Навсегда", "Lifetime")
    }

    companion object {
        /**
         * isLifetime takes priority over periodDays. Otherwise only non-lifetime entries are
         * matched by day count, so periodDays 90 gives Days90, while 60 matches nothing and falls
         * back to Days30.
         */
        fun from(plan: ChannelPlanDto): ChannelPlanPeriod = when {
            plan.isLifetime -> Lifetime
            else -> entries.firstOrNull { !it.lifetime && it.days == plan.periodDays } ?: Days30
        }
    }
}
