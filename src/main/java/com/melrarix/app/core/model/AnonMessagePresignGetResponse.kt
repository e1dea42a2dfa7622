/*
 * Holds a required url and an optional expiresIn that defaults to null.
 */
package com.melrarix.app.core.model

data class AnonMessagePresignGetResponse(
    val url: String,
    val expiresIn: Int? = null,
)
