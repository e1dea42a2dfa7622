package com.melrarix.app.core.model

/**
 * Asks for a download URL of the blob a message names by its storageKey.
 */
data class AnonMessagePresignGetRequest(
    val storageKey: String,
)
