/*
 * Defines the profile content tabs, each pairing a rounded Material icon with a title that is
 * looked up on every call instead of being stored in the constant.
 */
package com.melrarix.app.ui.profile

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.ui.graphics.vector.ImageVector

enum class ProfileContentTab(
    val icon: ImageVector,
) {
    All(
        icon = Icons.Rounded.Apps,
    ),
    Photos(
        icon = Icons.Rounded.Collections,
    ),
    Reposts(
        icon = Icons.Rounded.Repeat,
    ),
    Likes(
        icon = Icons.Rounded.FavoriteBorder,
    ),
    Saved(
        icon = Icons.Rounded.BookmarkBorder,
    );

    /**
     * Resolves the label through ProfileL10n at call time, so it follows the locale in effect
     * then; the exhaustive when forces a branch for any constant added later.
     */
    fun title(): String = when (this) {
        All -> ProfileL10n.tabAll()
        Photos -> ProfileL10n.tabPhotos()
        Reposts -> ProfileL10n.tabReposts()
        Likes -> ProfileL10n.tabLikes()
        Saved -> ProfileL10n.tabSaved()
    }
}
