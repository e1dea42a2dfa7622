/*
 * Defines the two layouts the notifications screen can render: a timeline or a dashboard.
 */
package com.melrarix.app.ui.notifications

internal enum class NotificationsLayoutMode {
    SimpleTimeline,
    RichDashboard,
}
