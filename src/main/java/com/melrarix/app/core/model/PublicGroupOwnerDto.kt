/*
 * Owner summary nested in PublicGroupDto; every field is optional and defaults to null.
 */
package com.melrarix.app.core.model

data class PublicGroupOwnerDto(
    val name: String? = null,
    val username: String? = null,
    val avatar: String? = null,
)
