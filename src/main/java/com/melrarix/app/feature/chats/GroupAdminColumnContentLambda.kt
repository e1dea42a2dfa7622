/*
 * Wraps GroupAdminColumnContent as a three-argument function object, capturing the fourteen column
 * values once and supplying them with the ColumnScope, Composer and Int each time the content
 * runs.
 */
package com.melrarix.app.feature.chats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer

private class GroupAdminColumnContentLambda(
    private val label: String,
    private val onLabel: (String) -> Unit,
    private val enabled: Boolean,
    private val checked: Boolean,
    private val subtitle: String,
    private val hint: String,
    private val visible: Boolean,
    private val detail: String,
    private val onDetail: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelect: (Int) -> Unit,
    private val selected: Boolean,
    private val tag: String,
    private val onToggle: (String) -> Unit,
) : Function3<ColumnScope, Composer, Int, Unit> {
    /**
     * Passes the stored values in declaration order and then the three received arguments, so this
     * order must match GroupAdminColumnContent's parameter list.
     */
    override fun invoke(p1: ColumnScope, p2: Composer, p3: Int): Unit = GroupAdminColumnContent(label, onLabel, enabled, checked, subtitle, hint, visible, detail, onDetail, onDismiss, onSelect, selected, tag, onToggle, p1, p2,
        p3
    )
}
