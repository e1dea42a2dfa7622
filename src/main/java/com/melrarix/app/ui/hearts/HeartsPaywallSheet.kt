package com.melrarix.app.ui.hearts

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Typography is read when the lambda runs inside composition, not when this top-level val is
 * created, so it follows the surrounding theme.
 */
private val readyLabel: @Composable () -> Unit = {
    Text(
        text = "Готово",
        color = Color(0xFF4F8CFF),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
    )
}

/**
 * The text colour is hard-coded instead of taken from the theme, so it looks the same in light and
 * dark modes.
 */
private val bestValueLabel: @Composable () -> Unit = {
    Text(
        text = "Самый выгодный",
        color = Color(0xFF1A1A1C),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
