package com.melrarix.app.core.model

/**
 * How anon-room messages are delivered.
 */
enum class AnonRoomDeliveryMode {
    /**
     * A when over this enum must cover both constants to be exhaustive.
     */
    BUFFERED,
    ONLINE_ONLY,
}
