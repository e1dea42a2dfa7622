/*
 * Edits one video's settings in a form whose fields are seeded from the item and held in local
 * state until Save. Save disables its button, clears the last error and launches
 * saveFeedManageVideoSettings with every field holder, the onSaved callback and the error and
 * saving holders. Close and a swipe away both call onDismiss without saving.
 */
package com.melrarix.app.ui.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.ProfileMediaItemDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Own video's settings: caption, where it appears and what others may do with it, saved
 * through saveFeedManageVideoSettings; the audience stays as it was published.
 */
@Composable
internal fun FeedManageVideoSheet(
    container: AppContainer,
    item: ProfileMediaItemDto,
    onSaved: (ProfileMediaItemDto) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val permissions = item.permissions
    // Keyed on item.id, so the form is reseeded only when another video is opened; an updated item
    // with the same id leaves the user's edits in place.
    val caption = remember(item.id) { mutableStateOf(item.caption.orEmpty()) }
    // No control here changes audience; it is passed on as published, or as "everyone" when the
    // item has no permissions.
    val audience = remember(item.id) { mutableStateOf(permissions?.audience ?: "everyone") }
    // Only an explicit false turns a switch off: missing permissions or a null field count as on.
    val showInProfile = remember(item.id) { mutableStateOf(permissions?.showInProfile != false) }
    val allowLikes = remember(item.id) { mutableStateOf(permissions?.allowLikes != false) }
    val allowComments = remember(item.id) { mutableStateOf(permissions?.allowComments != false) }
    val allowReposts = remember(item.id) { mutableStateOf(permissions?.allowReposts != false) }
    val errorMessage = remember(item.id) { mutableStateOf<String?>(null) }
    val isSaving = remember(item.id) { mutableStateOf(false) }
    // Opens at full height with no partly expanded stop.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(FeedL10n.manageVideo(), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = caption.value,
                onValueChange = { caption.value = it },
                placeholder = { Text(FeedL10n.publishCaption()) },
                modifier = Modifier.fillMaxWidth().testTag("feed_manage_caption"),
            )
            // The label names the current choice, feed and profile or feed only, and changes as
            // the switch flips.
            FeedManageSettingSwitch(if (showInProfile.value) FeedL10n.feedAndProfile() else FeedL10n.feedOnly(), showInProfile, "feed_manage_show_in_profile")
            FeedManageSettingSwitch(FeedL10n.allowLikes(), allowLikes, "feed_manage_likes")
            FeedManageSettingSwitch(FeedL10n.allowComments(), allowComments, "feed_manage_comments")
            FeedManageSettingSwitch(FeedL10n.allowReposts(), allowReposts, "feed_manage_reposts")
            errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, content = ComposableSingletonsFeedScreen.closeButtonText)
                // isSaving keeps the button disabled until it is set back to false, and the error
                // from the last attempt is cleared before the new one starts.
                TextButton(
                    enabled = !isSaving.value,
                    onClick = {
                        isSaving.value = true
                        errorMessage.value = null
                        scope.launch {
                            saveFeedManageVideoSettings(
                                container, item, caption, audience, showInProfile, allowLikes, allowComments, allowReposts, onSaved, errorMessage, isSaving,
                            )
                        }
                    },
                    modifier = Modifier.testTag("feed_manage_save"),
                ) { Text(FeedL10n.save()) }
            }
        }
    }
}
