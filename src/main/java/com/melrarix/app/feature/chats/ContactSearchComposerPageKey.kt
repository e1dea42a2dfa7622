/*
 * Turns a lazy-list index into the key computed for the user at that position; an out-of-range
 * index throws.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.UserDto

class ContactSearchComposerPageKey(
    private val key: (UserDto) -> Any,
    private val items: List<UserDto>
) : Function1<Int, Any> {
  public override fun invoke(
    index: Int
  ): Any = key.invoke(items[index])
}
