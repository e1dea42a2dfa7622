package com.melrarix.app.ui.notifications

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.NotificationItemDto
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Marks a tapped row read: the list shows it read at once, and the server is told in the
 * background. A row already read is left alone.
 */
internal fun markActivityRead(
    scope: CoroutineScope,
    activities: MutableState<List<NotificationItemDto>>,
    container: AppContainer,
    item: NotificationItemDto,
) {
    if (item.readAt != null) return
    val readAt = OffsetDateTime.now().toString()
    activities.value = activities.value.map { if (it.id == item.id) it.copy(readAt = readAt) else it }
    scope.launch { runCatching { container.api.markNotificationRead(item.id) } }
}
