/*
 * Draws one row of a follow list. It reads the user at the given index, builds two remembered
 * click callbacks, and renders FollowUserRow followed by an indented divider. Opening a row resets
 * the shared public-profile state holders and then selects the tapped user's id. The follow toggle
 * is handed to ProfileFollowToggleAction, which works on the shared following and followers lists.
 * The type parameters D, C and M only type those profile state holders.
 */
package com.melrarix.app.ui.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.FollowUserDto
import com.melrarix.app.core.model.UserStatsResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Row content for one entry of the followers/following list, followed by a divider.
internal class FollowItemContent<D, C, M>(
    private val items: List<FollowUserDto>,
    private val currentUserId: Int,
    private val publicProfileMediaError: MutableState<String?>,
    private val publicProfileUserId: MutableState<Int?>,
    private val coroutineScope: CoroutineScope,
    private val container: AppContainer,
    private val following: MutableState<List<FollowUserDto>>,
    private val followers: MutableState<List<FollowUserDto>>,
    private val publicProfileData: MutableState<D?>,
    private val publicProfileCommunity: MutableState<C?>,
    private val publicProfileStats: MutableState<UserStatsResponse?>,
    private val publicProfileMedia: MutableState<List<M>>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, because the list lookup throws otherwise.
        val user = items[index]
        // Opens the public profile of this user, clearing the previously shown one.
        val onOpen: () -> Unit = remember(user, publicProfileMediaError, publicProfileUserId) {
            {
                publicProfileData.value = null
                publicProfileCommunity.value = null
                publicProfileStats.value = null
                publicProfileMedia.value = emptyList()
                publicProfileMediaError.value = null
                // The id is stored after the resets, so the newly selected profile is never paired
                // with the previous profile's data.
                publicProfileUserId.value = user.id
            }
        }
        val onToggleFollow: () -> Unit = remember(coroutineScope, user, container, following, followers) {
            // There is no loading flag here, so repeated taps can send overlapping requests.
            ProfileFollowToggleAction(coroutineScope, user, container, following, followers)
        }
        FollowUserRow(
            user,
            currentUserId,
            onOpen,
            onToggleFollow,
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 84.dp, end = 16.dp),
            color = MaterialTheme.colorScheme.outline.copy(0.1f)
        )
    }
}
