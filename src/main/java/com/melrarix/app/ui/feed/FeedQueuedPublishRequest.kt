/*
 * Groups a video draft, an optional cover bitmap, caption, audience text and four on/off switches
 * into one immutable value.
 */
package com.melrarix.app.ui.feed

import android.graphics.Bitmap

internal data class FeedQueuedPublishRequest(
    val draft: FeedVideoDraft,
    val coverBitmap: Bitmap?,
    val caption: String,
    val audience: String,
    val showInProfile: Boolean,
    val allowLikes: Boolean,
    val allowComments: Boolean,
    val allowReposts: Boolean
)
