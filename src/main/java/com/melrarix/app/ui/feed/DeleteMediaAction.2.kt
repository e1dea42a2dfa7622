package com.melrarix.app.ui.feed

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import com.melrarix.app.core.network.ApiErrorParser

suspend fun deleteMediaAction(
    container: AppContainer,
    targetId: Int,
    items: MutableState<List<ProfileMediaItemDto>>,
    fullscreenItem: MutableState<ProfileMediaItemDto?>,
    commentsTargetId: MutableState<Int?>,
    menuTargetId: MutableState<Int?>,
    context: Context
) {
    // Local state changes only after the server confirms deletion. On failure the item stays
    // listed and the parsed API error is shown.
    runCatching { container.api.deleteMedia(targetId) }
        .onSuccess {
            removeMediaEverywhere(items, fullscreenItem, commentsTargetId, menuTargetId, targetId)
        }
        .onFailure { Toast.makeText(context, ApiErrorParser.toMessage(it), Toast.LENGTH_SHORT).show() }
}
