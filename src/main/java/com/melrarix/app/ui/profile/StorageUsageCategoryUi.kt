package com.melrarix.app.ui.profile

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * size is already text, so this type holds no raw size.
 */
internal data class StorageUsageCategoryUi(
    val id: String,
    val icon: ImageVector,
    val iconColor: Color,
    val title: String,
    val subtitle: String,
    val size: String,
)
