package com.melrarix.app.feature.chats

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

class SheetDragLockConnection(
    private val sheetGesturesEnabled: Boolean,
) : NestedScrollConnection {
    /**
     * Never consumes before the child, so the inner content always scrolls first.
     */
    override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset = Offset.Zero

    // While sheet gestures are disabled, swallow leftover downward scroll so it can't drag the sheet.
    override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
        // Only downward leftover is taken; upward and horizontal leftover still reach the sheet.
        return if (!sheetGesturesEnabled && available.y > 0f) {
            Offset(0f, available.y)
        } else {
            Offset.Zero
        }
    }
}
