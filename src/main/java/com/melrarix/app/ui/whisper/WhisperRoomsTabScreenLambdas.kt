/*
 * Composable lambdas for the Whisper rooms tab, kept as internal values so that callers can pass
 * them directly as slots. One is a lazy-list item that shows WhisperInDevelopmentCard. One is the
 * body of a placeholder card that says the tab is still in development. One is the label for an
 * open-profile button. Strings come from ChatsL10n.choose, which is given Russian and English
 * variants, or from WhisperRoomsL10n.
 */
package com.melrarix.app.ui.whisper

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.melrarix.app.feature.chats.ChatsL10n

// MARK: - Lambda implementations

internal val whisperInDevelopmentItem: @Composable LazyItemScope.() -> Unit = {
    WhisperInDevelopmentCard()
}

/**
 * Puts a header row above a description paragraph with 14 dp between them. The padding is inside
 * whatever container draws this content.
 */
internal val whisperInDevelopmentCardContent: @Composable () -> Unit = {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Circular badge filled with the theme's primary color. The 18 dp icon sits centered
            // with (34 − 18) / 2 = 8 dp of margin on each side.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center,
            ) {
                // A null contentDescription leaves the icon unlabeled for accessibility services.
                // The title beside it carries the meaning.
                Icon(
                    imageVector = Icons.Rounded.Hearing,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White,
                )
            }
            // The Russian string is passed first and the English second. ChatsL10n decides which
            // one is shown.
            Text(
                text = ChatsL10n.choose(
                    "Whisper в разработке",
                    "Whisper is in development"
                ),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // onSurfaceVariant gives the explanation a muted secondary tone under the title.
        Text(
            text = ChatsL10n.choose(
                "Вкладка Whisper на Android пока временно скрыта за заглушкой, пока мы добиваем стабильность и логику.",
                "The Whisper tab on Android is temporarily replaced with a placeholder while we finish stability and logic work."
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Fills the button width and centers the text, so the label stays centered at any button width.
 * The white color is fixed rather than taken from the theme.
 */
internal val emptyOpenProfileButtonContent: @Composable () -> Unit = {
    Text(
        text = WhisperRoomsL10n.emptyOpenProfile(),
        color = Color.White,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 12.dp),
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelLarge,
    )
}
