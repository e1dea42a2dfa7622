/*
 * Like reply with two Boolean flags and an Int, all nullable and defaulting to null.
 */
package com.melrarix.app.core.model

data class ToggleMediaLikeResponse(
    val liked: Boolean? = null,
    val created: Boolean? = null,
    val removed: Int? = null,
)
