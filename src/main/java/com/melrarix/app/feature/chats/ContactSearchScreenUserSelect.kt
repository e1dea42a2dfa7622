/*
 * Binds one user to a selection callback, giving a no-argument click handler that passes that user
 * on.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.UserDto

internal class ContactSearchScreenUserSelect(
    private val onSelect: (UserDto) -> Unit,
    private val user: UserDto
) : Function0<Unit> {
  public override fun invoke() = onSelect(user)
}
