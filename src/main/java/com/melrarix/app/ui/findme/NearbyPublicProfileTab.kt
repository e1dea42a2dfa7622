/*
 * Defines three tabs, All, Photos and Reposts, each carrying the rounded Material icon vector
 * drawn for it.
 */
package com.melrarix.app.ui.findme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Apps
import androidx.compose.material.icons.rounded.Collections
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.ui.graphics.vector.ImageVector

enum class NearbyPublicProfileTab(
    val icon: ImageVector
) {
    All(Icons.Rounded.Apps),
    Photos(Icons.Rounded.Collections),
    Reposts(Icons.Rounded.Repeat)
}
