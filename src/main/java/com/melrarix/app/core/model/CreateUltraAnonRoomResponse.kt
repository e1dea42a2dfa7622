/*
 * Wraps a single nullable ok flag that defaults to null.
 */
package com.melrarix.app.core.model

data class CreateUltraAnonRoomResponse(
    val ok: Boolean? = null
)
