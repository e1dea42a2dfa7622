/*
 * Draws a centered, pill-shaped day label between message groups. Its colors come from the
 * darkTheme flag alone.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.settings.AppProfileStyleState

/** The day label between messages of different days. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun DateSeparator(label: String, darkTheme: Boolean, chatStyle: AppProfileStyleState) {
    // The full-width box centers the pill and adds vertical space above and below it.
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        // Modifier order matters here. clip comes before background so the tint is rounded, and
        // the inner padding comes after background so the tint surrounds the text. Dark theme
        // pairs white text with a translucent white tint, and light theme pairs black text with a
        // translucent black one.
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = if (darkTheme) Color.White else Color.Black,
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (darkTheme) Color(0x33FFFFFF) else Color(0x14000000))
                .padding(horizontal = 10.dp, vertical = 3.dp)
                .testTag("date_separator"),
        )
    }
}
