/*
 * Three lookback windows, each giving a localized title and a cutoff timestamp measured back from
 * the current time.
 */
package com.melrarix.app.ui.notifications

import java.time.OffsetDateTime

internal enum class NotificationPeriod {
    Day,
    Week,
    Month,
    ;

    val title: String
        get() = when (this) {
            Day -> NotificationsL10n.periodDay()
            Week -> NotificationsL10n.periodWeek()
            Month -> NotificationsL10n.periodMonth()
        }

    /**
     * Recomputed from OffsetDateTime.now() on every read, so two reads can differ. Month subtracts
     * a calendar month and clamps the day, so March 31 gives February 28 or 29 rather than 30 days
     * earlier.
     */
    val cutoffDate
        get() = OffsetDateTime.now().let { now ->
            when (this) {
                Day -> now.minusDays(1)
                Week -> now.minusDays(7)
                Month -> now.minusMonths(1)
            }
        }
}
