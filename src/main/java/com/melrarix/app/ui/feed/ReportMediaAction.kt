/*
 * Reports a media item through container.api.reportMedia with type "other" and no comment. On
 * success, if the item belongs to someone other than the current user, the owner's id is written
 * to hideAfterReportOwnerId. For the user's own item, a sent message is toasted instead. Failures
 * show the parsed error as a toast. The class and the function do the same work: the class takes
 * the user as an id, the function as a UserDto.
 */
package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.model.ReportMediaRequest
import com.melrarix.app.core.model.UserDto
import com.melrarix.app.core.network.ApiErrorParser

internal class ReportMediaAction(
    private val container: AppContainer,
    private val currentItem: ProfileMediaItemDto,
    private val currentUserId: Int,
    private val context: Context,
    private val hideAfterReportOwnerId: MutableState<Int?>,
) {
    suspend operator fun invoke() {
        runCatching {
            container.api.reportMedia(
                currentItem.id,
                ReportMediaRequest("other", null),
            )
        }.onSuccess {
            // Example: reporting an item owned by user 7 while signed in as user 3 sets the state
            // to 7. Signed in as user 7, only the toast appears.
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

suspend fun reportMediaAction(
    container: AppContainer,
    target: ProfileMediaItemDto,
    currentUser: UserDto,
    context: Context,
    hideAfterReportOwnerId: MutableState<Int?>
) {
    val id = target.id
    runCatching {
        container.api.reportMedia(
            mediaId = id,
            body = ReportMediaRequest(type = "other", comment = null)
        )
    }.onSuccess {
        if (target.owner.id != currentUser.id) {
            hideAfterReportOwnerId.value = target.owner.id
        } else {
            Toast.makeText(context, FeedL10n.reportSentMessage(), Toast.LENGTH_SHORT).show()
        }
    }.onFailure {
        Toast.makeText(context, ApiErrorParser.toMessage(it), Toast.LENGTH_SHORT).show()
    }
}
