/*
 * Holds a required userId and publicKey, plus an optional updatedAt string that defaults to null.
 */
package com.melrarix.app.core.model

data class WhisperBootstrapKeyResponse(
    val userId: Int,
    val publicKey: String,
    val updatedAt: String? = null,
)
