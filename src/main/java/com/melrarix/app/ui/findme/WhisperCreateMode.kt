/*
 * Maps each creation choice to a room delivery mode; ZERO_STORE corresponds to ONLINE_ONLY.
 */
package com.melrarix.app.ui.findme

import com.melrarix.app.core.model.AnonRoomDeliveryMode

enum class WhisperCreateMode(val deliveryMode: AnonRoomDeliveryMode) {
    BUFFERED(AnonRoomDeliveryMode.BUFFERED),
    ZERO_STORE(AnonRoomDeliveryMode.ONLINE_ONLY)
}
