/*
 * Holds group creation input; only name is required, while the other four fields default to null.
 */
package com.melrarix.app.core.model

data class CreateGroupRequest(
    val name: String,
    val username: String? = null,
    val type: String? = null,
    val visibility: String? = null,
    val commentsEnabled: Boolean? = null
)
