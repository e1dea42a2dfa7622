/*
 * A function object that stores the reply it receives as the current replyTarget value, replacing
 * any earlier target.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.model.MediaCommentDto

private class ReplyTargetSetter(
    private val replyTarget: MutableState<MediaCommentDto?>
) : (MediaCommentDto) -> Unit {
    override fun invoke(reply: MediaCommentDto) {
        replyTarget.value = reply
    }
}
