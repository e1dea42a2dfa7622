/*
 * Requires only roomId; token, secret and delivery mode default to null.
 */
package com.melrarix.app.core.model

data class CreateUltraAnonRoomRequest(
    val roomId: String,
    val authToken: String? = null,
    val roomSecret: String? = null,
    val deliveryMode: AnonRoomDeliveryMode? = null
)
