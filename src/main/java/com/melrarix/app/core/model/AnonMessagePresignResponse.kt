/*
 * Pairs a required uploadUrl with a required key, while expiresIn is optional and defaults to
 * null.
 */
package com.melrarix.app.core.model

data class AnonMessagePresignResponse(
    val uploadUrl: String,
    val key: String,
    val expiresIn: Int? = null,
)
