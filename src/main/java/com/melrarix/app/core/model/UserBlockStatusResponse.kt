/*
 * Holds only a blocked flag, which is false unless a value is given.
 */
package com.melrarix.app.core.model

data class UserBlockStatusResponse(
    val blocked: Boolean = false
)
