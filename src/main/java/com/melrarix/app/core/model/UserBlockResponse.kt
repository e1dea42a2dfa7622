/*
 * Holds an optional ok flag and a blocked flag that defaults to false.
 */
package com.melrarix.app.core.model

data class UserBlockResponse(
    val ok: Boolean? = null,
    val blocked: Boolean = false
)
