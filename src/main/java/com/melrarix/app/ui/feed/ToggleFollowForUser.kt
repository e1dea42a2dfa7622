/*
 * Has the same parameters as toggleFollowForResult and forwards them to toggleFollow the same way,
 * with result moved to the last argument.
 */
package com.melrarix.app.ui.feed

import androidx.compose.runtime.MutableState
import com.melrarix.app.core.AppContainer
import com.melrarix.app.core.model.UserDto

internal suspend fun toggleFollowForUser(
    result: FeedSearchUserResult,
    currentUser: UserDto,
    container: AppContainer,
    onFollowStateChanged: (Int, Boolean) -> Unit,
    userResults: MutableState<List<FeedSearchUserResult>>
) {
    toggleFollow(currentUser, container, onFollowStateChanged, userResults, result)
}
