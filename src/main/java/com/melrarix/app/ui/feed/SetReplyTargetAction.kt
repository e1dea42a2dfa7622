/*
 * A click action that writes its comment into the reply-target state and replaces any earlier
 * target.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.MediaCommentDto

internal class SetReplyTargetAction(
    private val comment: MediaCommentDto,
    private val replyTargetState: MutableState<MediaCommentDto?>,
) : () -> Unit {
    override fun invoke() {
        replyTargetState.value = comment
    }
}
