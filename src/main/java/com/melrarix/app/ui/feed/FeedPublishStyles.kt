/*
 * Text styles for the feed publish screens, reusing the settings styles as they are. Only the
 * section title changes, to 13 sp text on a 16 sp line height.
 */
package com.melrarix.app.ui.feed

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.melrarix.app.ui.profile.SettingsTextStyles

private object FeedPublishStyles {
    val sectionTitle: TextStyle = SettingsTextStyles.sectionTitle.copy(
        fontSize = 13.sp,
        lineHeight = 16.sp
    )
    val rowTitle: TextStyle = SettingsTextStyles.rowTitle
    val rowSubtitle: TextStyle = SettingsTextStyles.rowSubtitle
    val detailTitle: TextStyle = SettingsTextStyles.detailTitle
    val detailSubtitle: TextStyle = SettingsTextStyles.detailSubtitle
    val topTitle: TextStyle = SettingsTextStyles.topTitle
}
