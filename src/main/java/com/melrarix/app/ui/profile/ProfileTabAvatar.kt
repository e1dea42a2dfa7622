package com.melrarix.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The profile photo (or the name's first letter); a tap changes it. The photo's address is its description. */
@Composable
internal fun ProfileTabAvatar(avatarUrl: String?, name: String, uploading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.size(56.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer)
            .clickable(enabled = !uploading, onClick = onClick).testTag("profile_avatar"),
        contentAlignment = Alignment.Center,
    ) {
        if (avatarUrl.isNullOrBlank()) {
            Text(name.firstOrNull()?.uppercase() ?: "?", style = MaterialTheme.typography.headlineMedium)
        } else {
            AsyncImage(
                model = avatarUrl, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().semantics { contentDescription = avatarUrl }.testTag("profile_avatar_image"),
            )
        }
        if (uploading) CircularProgressIndicator(modifier = Modifier.size(28.dp))
    }
}
