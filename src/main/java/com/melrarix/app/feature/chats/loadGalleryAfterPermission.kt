/*
 * Delegates to loadGalleryQuickAccess, passing the permission flag, loading flag, context and item
 * list holders in the same order; being suspend, it must be called from a coroutine.
 */
package com.melrarix.app.feature.chats

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadGalleryAfterPermission(
    galleryQuickAccessGranted: MutableState<Boolean>,
    isLoadingGallery: MutableState<Boolean>,
    context: Context,
    galleryItems: MutableState<List<ChatAttachHubMediaItem>>,
) = loadGalleryQuickAccess(
    galleryQuickAccessGranted,
    isLoadingGallery,
    context,
    galleryItems,
)
