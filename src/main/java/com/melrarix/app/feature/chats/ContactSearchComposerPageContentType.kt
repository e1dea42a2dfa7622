/*
 * Turns a lazy-list index into the content type of the user at that position; an out-of-range
 * index throws.
 */
package com.melrarix.app.feature.chats

import com.melrarix.app.core.model.UserDto

class ContactSearchComposerPageContentType(
    private val contentType: (UserDto) -> Any?,
    private val items: List<UserDto>
) : Function1<Int, Any?> {
  public override fun invoke(
    index: Int
  ): Any? = contentType.invoke(items[index])
}
