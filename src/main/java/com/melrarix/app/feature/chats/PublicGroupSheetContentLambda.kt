/*
 * Holds the settings for one public-group sheet and exposes them as a function taking a column
 * scope, a callback, the composer and an int.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import com.melrarix.app.core.model.PublicGroupDto

class PublicGroupSheetContentLambda(
    private val padding: Float,
    private val title: String,
    private val selected: Boolean,
    private val group: PublicGroupDto,
    private val enabled: Boolean,
    private val onClick: () -> Unit,
    private val showBadge: Boolean,
    private val onRemove: () -> Unit,
    private val onEdit: () -> Unit,
    private val subtitle: String,
    private val label: String,
    private val hint: String
) : Function4<ColumnScope, Function0<Unit>, Composer, Int, Unit> {
  /**
   * Passes the twelve stored values first, then the four call arguments in the order received, to
   * publicGroupSheetContent.
   */
  public override fun invoke(
    p1: ColumnScope,
    p2: Function0<Unit>,
    p3: Composer,
    p4: Int
  ): Unit = publicGroupSheetContent(
      padding, title, selected, group, enabled, onClick, showBadge, onRemove, onEdit,
      subtitle, label,
      hint, p1, p2,
      p3, p4)
}
