/*
 * Hands the chosen user result, current user, container, follow callback and user list to
 * toggleFollow, moving result from first parameter to last argument.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun toggleFollowForResult(
    result: FeedSearchUserResult,
    currentUser: UserDto,
    container: AppContainer,
    onFollowStateChanged: (Int, Boolean) -> Unit,
    userResults: MutableState<List<FeedSearchUserResult>>
) {
    toggleFollow(currentUser, container, onFollowStateChanged, userResults, result)
}
