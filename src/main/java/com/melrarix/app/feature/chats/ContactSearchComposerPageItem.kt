/*
 * Draws one contact row for a lazy-list index, building the row's click handler from the shared
 * selection callback.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.melrarix.app.core.model.UserDto

class ContactSearchComposerPageItem(
    private val items: List<UserDto>,
    private val onSelect: (UserDto) -> Unit
) {
  @Composable
  public fun LazyItemScope.Content(index: Int) {
    val user = items[index]
    // Keyed on callback and user, so a row keeps the same handler object across recompositions
    // until either of them changes.
    val onClick = remember(onSelect, user) { ContactSearchComposerPageUserSelect(onSelect, user) }
    ContactSearchRow(
        user,
        onClick)
  }
}
