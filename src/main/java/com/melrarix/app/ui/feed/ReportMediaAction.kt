package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ReportMediaRequest
import com.melrarix.app.core.network.ApiErrorParser

internal class ReportMediaAction(
    private val container: AppContainer,
    private val currentItem: ProfileMediaItemDto,
    private val currentUserId: Int,
    private val context: Context,
    private val hideAfterReportOwnerId: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        // Any failure shows the parsed error as a toast and leaves the hide state unchanged.
        runCatching {
            container.api.reportMedia(
                currentItem.id,
                ReportMediaRequest("other", null),
            )
        }.onSuccess {
            // Reporting another user's media hides that owner's content; reporting your own only
            // confirms with a toast.
            if (currentItem.owner.id != currentUserId) {
                hideAfterReportOwnerId.value = currentItem.owner.id
            } else {
                Toast.makeText(
                    context,
                    FeedL10n.reportSentMessage(),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }.onFailure { error ->
            Toast.makeText(context, ApiErrorParser.toMessage(error), Toast.LENGTH_SHORT).show()
        }
    }
}
